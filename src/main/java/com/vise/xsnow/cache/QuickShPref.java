/*
 * Keeps one SharedPreferences file per process kind behind a process-wide singleton. init stores
 * the Context and the main-process flag once, and every accessor then goes through getPref, which
 * opens the file named from the package name and that flag. putValueObject writes primitives and
 * JSONObjects, and the typed getters read them back with fixed defaults for absent keys. setObject
 * and getObject store any Serializable object as Base64 text of its Java serialization.
 * getInstance returns null until init has run.
 */
package com.vise.xsnow.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.vise.xsnow.log.MGLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

import org.json.JSONObject;

public class QuickShPref{
	public static final String TAG="QuickShPref";
	
	/**
	 * Declared volatile so the double-checked locking in init hands other threads a fully
	 * constructed instance.
	 */
	private volatile static QuickShPref mInstace;
	/**
	 * Cached file name, built lazily on first use by getPrefName.
	 */
	private String mPrefName;
	public static final String MUSIC_TYPE_TAG = "music_type_tag";
	public static final String MUSIC_TYPE_KEY = "music_type_key";
	/**
	 * LogClearManager.setBootTime stores a millisecond timestamp under this key as a Long, and
	 * deleteFiles reads it back with getLong.
	 */
	public static final String BOOT_TIME = "BOOT_TIME";


	public static final String SKIN_MODE = "skin_mode";
	public static final String USER_INFO_KEY = "user_info_key";// 用户信息
	public static final String WEATHER_INFO_KEY_V2 = "weather_info_key_v2";//新的天气信息新版本号
	public static final String SUNRISE_TIME_LONG = "sunrise_time_long";
	public static final String SUNSET_TIME_LONG = "sunset_time_long";
	public static final String LOCATION_CURRENT_POI = "location_current_poi";//当前位置信息
	public static final String ADDRESS_INFO_KEY = "address_info_key";//地址信息
	public static final String AMAP_ADDRESS_INFO_KEY = "amap_address_info_key";//高德地址信息
	public static final String TRAFFIC_INFO_KEY = "traffic_info_key";//路况信息
	public static final String LOCATION_QUICK_NAVI_COMPANY = "location_quick_navi_company";//公司
	public static final String LOCATION_QUICK_NAVI_HOME = "location_quick_navi_home";//家
	public static final String MAIN_PAGE_SHOW_SECOND = "main_page_sho_second";//主页面显示秒数
	public static final String LOCATION_GAO_DE_MUTE_STATE = "location_gao_de_mute_state";
	public static final String LOCATION_GAO_DE_CASUAL_MUTE_STATE = "location_gao_de_casual_mute_state";
	

	private Context mContext;
	/**
	 * Forms part of the preferences file name, so main and other processes keep separate files.
	 */
	private boolean isMainProcess;//是否是主进程

	private QuickShPref(Context context, boolean isMainProcess) {
		super();
		mContext = context;
		this.isMainProcess = isMainProcess;
	}
	
	/***
	 * 初始化
	 */
	public static void init(Context context, boolean isMainProcess) {
		// Only the first call creates the instance; later calls with another context or flag are
		// ignored.
		if(mInstace == null) {
			synchronized (QuickShPref.class) {
				if(mInstace == null) {
					mInstace = new QuickShPref(context, isMainProcess);
				}
			}
		}
	}

	/**
	 * Returns null before init, and callers such as LogClearManager dereference the result
	 * directly, so init must run first.
	 */
	public static QuickShPref getInstance() {
		return mInstace;
	}
	
	/**
	 * 存储值对
	 * @param key
	 * @param value
	 */
	public synchronized void putValueObject(String key, Object value) {
			synchronized (mContext) {
				SharedPreferences.Editor editor = getPref().edit();
				if(value instanceof String) {
					editor.putString(key, (String)value);
				}else if(value instanceof Integer) {
					editor.putInt(key, (Integer) value);
				}else if(value instanceof Long) {
					editor.putLong(key, (Long) value);
				}else if(value instanceof Boolean) {
					editor.putBoolean(key, (Boolean) value);
				}else if(value instanceof Float) {
					editor.putFloat(key, (Float) value);
				}else if(value instanceof JSONObject){
					// Stored as JSON text, which getJSONObject parses back.
					editor.putString(key, value.toString());
				}else {
					return;
				}
				editor.apply();
			}
		}
	
	public String getString(String key) {
		synchronized (mContext) {
			// A missing key yields "", so a stored empty string and an absent key look the same.
			return getPref().getString(key, "");
		}
	}
	
	public int getInt(String key) {
			synchronized (mContext) {
				// Returns -1 when the key is absent.
				return getPref().getInt(key, -1);
			}
		}
	
	public boolean getBoolean(String key) {
			synchronized (mContext) {
				return getPref().getBoolean(key, false);
			}
		}
	
	public Float getFloat(String key) {
			synchronized (mContext) {
				return getPref().getFloat(key, 0f);
			}
		}
	
	public JSONObject getJSONObject(String key) {
		synchronized (mContext) {
			JSONObject ret = null;
				try {
					// A missing key parses "{}" into an empty JSONObject; only stored text that
					// fails to parse makes the method return null.
					ret = new JSONObject(getPref().getString(key, "{}"));
				} catch (Exception e) {
					e.printStackTrace();
					ret=null;
				}
			MGLogger.d(TAG, "getJSONObject key="+key+",ret="+ret);
			return ret;
		}
	}
		
	public Long getLong(String key) {
			synchronized (mContext) {
				// Returns 0 when the key is absent.
				return getPref().getLong(key, 0l);
			}
		}
	
	
	public  SharedPreferences getPref() {
		return mContext.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE);
	}
	
	/***
	 * 获取存储配置的文件名称
	 */
	 private String getPrefName() {
		if(TextUtils.isEmpty(mPrefName)) {
			// For example, package "a.b" gives the file "a.b_true" in the main process and
			// "a.b_false" elsewhere.
			mPrefName = mContext.getPackageName() + "_" + isMainProcess;
		}
		
		return mPrefName;
	 }

	public  void setObject(String key, Object object) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream out = null;
		try {
			// writeObject throws NotSerializableException, an IOException, for objects that are
			// not Serializable; it is caught below, so nothing is stored.
			out = new ObjectOutputStream(baos);
			out.writeObject(object);
			String objectStr = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
			SharedPreferences.Editor editor = getPref().edit();
			editor.putString(key, objectStr);
			// commit writes synchronously, unlike the apply in putValueObject.
			editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}finally {
			try {
				if(baos != null) {
					baos.close();
				}
				if(out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}	
		}
	}

	public <T> T getObject(String key, Class<T> clazz) {

		SharedPreferences sharedPreferences = getPref();
		// An absent key skips decoding and reaches the final return null.
		if (sharedPreferences.contains(key)) {

			String objectStr = sharedPreferences.getString(key, null);
			byte[] buffer = Base64.decode(objectStr, Base64.DEFAULT);
			ByteArrayInputStream basis = new ByteArrayInputStream(buffer);
			
			ObjectInputStream in = null;
			try {
				
				in = new ObjectInputStream(basis);
				
				// Any stream or class-loading failure is printed and makes the method return null.
				return (T) in.readObject();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return null;
			} finally {
				try {
					if(basis != null) {
						basis.close();
					}
					if(in != null) {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
}
