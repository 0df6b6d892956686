/*
 * Logs a user in and routes them to MainActivity. A login request sets the static
 * WebService.Server and calls "LoginByUserNamew". Every response comes back to
 * onWebServiceReceive. That method branches on getdate_type, which each request sets just before
 * it is sent. A successful login first checks the app version and stores the ids and, optionally,
 * the credentials. For "Car" and "Device" accounts it then requests device lists, descending once
 * into each group and gathering device ids into selectedDevice. Tiaozhuan ensures only one of
 * those responses starts MainActivity, with the first device. Other account types open
 * MainActivity directly.
 */
package com.fw.gps.chezaixian.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.chezaixian.BuildConfig;
import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.MyApplication;
import com.fw.gps.util.UpdateManager;
import com.fw.gps.util.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener,
		WebService.WebServiceListener {
	private EditText editText_Server, editText_UserName, editText_Password;
	private Button button_login;
	private CheckBox checkBox_Remember;
	private boolean isShow = false;
	private long exitTime; // 退出的时间差
	/**
	 * lastVersion holds the "Version" value from the login response. currVersion holds
	 * BuildConfig.VERSION_CODE.
	 */
	private int lastVersion, currVersion; // 服务器版本，客户端版本
	/**
	 * A server text equal to SERVER1 or SERVER2 is not written to AppData by the first check after
	 * login. SERVER1 is filled only when no server is stored.
	 */
	private String SERVER1 = "";
	private String SERVER2 = "";
	private String getdate_type = null;
	/**
	 * Static so other screens can read it. It is set from the login response's "CheckAcc" (0 when
	 * missing), and DeviceSNActivity resets it for some device types.
	 */
	public static int mCheckAcc;
	/**
	 * Comma-joined device ids gathered across every device-list response, in the order they
	 * arrive.
	 */
	private String selectedDevice = "";
	/**
	 * Group ids already requested, so each group is fetched at most once.
	 */
	private ArrayList<String> GroupIdList = new ArrayList<String>(); // 群组ID
	/**
	 * Becomes true once MainActivity has been started from a device-list response, so later
	 * responses do not open it again.
	 */
	private boolean Tiaozhuan;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		// 初始化控件
		editText_Server = (EditText) findViewById(R.id.editText_Server);
		editText_UserName = (EditText) findViewById(R.id.editText_UserName);
		editText_Password = (EditText) findViewById(R.id.editText_Password);
		checkBox_Remember = (CheckBox) findViewById(R.id.checkBox_Remember);
		checkBox_Remember.setChecked(AppData.GetInstance(this)
				.getLoginRemember());
		button_login = (Button) findViewById(R.id.button_Login);
		button_login.setOnClickListener(this);

		// 加载服务器和用户名
		if (AppData.GetInstance(this).getServer() != null
				&& AppData.GetInstance(this).getServer().length() > 0) {
			editText_Server.setText(AppData.GetInstance(this).getServer());
			editText_Server.setSelection(AppData.GetInstance(this).getServer().length()); // 将光标移至文字末尾
			GroupIdList.clear();
		} else {
			SERVER1 = "203.0.113.10:8080";
			editText_Server.setText(SERVER1);
			editText_Server.setSelection(SERVER1.length()); // 将光标移至文字末尾
		}

		// With "remember" on, the stored values replace the server text chosen above, even when
		// the stored server is empty.
		if (AppData.GetInstance(this).getLoginRemember()) {
			editText_Server.setText(AppData.GetInstance(this).getServer());
			editText_UserName.setText(AppData.GetInstance(this).getUserName());
			editText_Password.setText(AppData.GetInstance(this).getUserPass());
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.button_Login) {
			// The checkbox state is saved before validation, so it is kept even when a field is
			// empty and no request is sent.
			AppData.GetInstance(this).setLoginRemember(
					checkBox_Remember.isChecked());

			String server = editText_Server.getText().toString().trim();
			String userName = editText_UserName.getText().toString().trim();
			String passWord = editText_Password.getText().toString().trim();

			if (server == null || server.length() == 0) {
				Toast.makeText(this, R.string.server_cannot_be_null, Toast.LENGTH_SHORT)
						.show();
				return;
			} else if (userName == null || userName.length() == 0) {
				Toast.makeText(this, R.string.username_cannot_be_null, Toast.LENGTH_SHORT)
						.show();
				return;
			} else if (passWord == null || passWord.length() == 0) {
				Toast.makeText(this, R.string.password_cannot_be_null, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			// The static server address applies to this request and to later WebService requests.
			// getdate_type is set first so the response goes to the login branch.
			WebService.Server = server;
			getdate_type = "GETLOGIN";
			WebService web = new WebService(LoginActivity.this,
					0,
					(String) getResources().getText(
							R.string.loging), "LoginByUserNamew");
			Map<String, Object> pValues = new HashMap<String, Object>();
			pValues.put("userName", userName);
			pValues.put("passWord", passWord);
			web.addWebServiceListener(this);
			web.SyncGet(pValues);
		}
	}

	/**
	 * 按两次返回键退出
	 */
	// 重写按下按钮时触发的事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			// A second back press within 2000 ms exits. For example, presses at t and t+1500 ms
			// exit, while presses at t and t+2500 ms only show the toast again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			return true;
		}
		// Repeated back events are consumed as well. Only non-back keys reach the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Confirming kills the whole process instead of only finishing this
						// screen.
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	// 根据groupId获取车辆信息
	private void GetListByLogin(String groupId) {
		// Sets the response route before sending. An empty groupId asks for the top-level list,
		// and connect id 1 is used.
		getdate_type = "GETUSERCAR";
		WebService.Server = editText_Server.getText().toString();
		WebService web = new WebService(LoginActivity.this,
				1, true,
				"GetALlDeviceListByGroupId");
		Map<String, Object> pValues = new HashMap<String, Object>();
		String userId = AppData.GetInstance(this).getUserId();
		String loginId = AppData.GetInstance(this).getLoginId();
		pValues.put("userId", userId);
		pValues.put("loginId", loginId);
		pValues.put("groupId", groupId);
		pValues.put("selectedDevice", "");
		web.addWebServiceListener(this);
		web.SyncGet(pValues);
	}

	/**
	 * web服务接收返回数据
	 *
	 * @param connectID
	 * @param result
	 */
	public void onWebServiceReceive(String action, int connectID, String result) {
		JSONObject jsonObject;
		// 如果返回为空直接返回
		if (TextUtils.isEmpty(result)) {
			Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
			return;
		}
		// Only two routes exist. Any other value of getdate_type ignores the response.
		if (getdate_type == "GETLOGIN") {
			try {
				// The typed server is stored before the result is checked, so a failed login still
				// saves it.
				if (!SERVER1.equals(editText_Server.getText().toString())
						&& !SERVER2.equals(editText_Server.getText().toString())) {
					AppData.GetInstance(this).setServer(
							editText_Server.getText().toString().trim());
				}

				jsonObject = new JSONObject(result);
				int resu = jsonObject.getInt("Result");
				if (resu == 1) {
					lastVersion = jsonObject.getInt("Version");

					try {
						// "CheckAcc" is optional, and a missing key falls back to 0 without
						// aborting the login.
						mCheckAcc = jsonObject.getInt("CheckAcc");
					} catch (JSONException e) {
						e.printStackTrace();
						mCheckAcc = 0;
					}

					// 客户端版本号
					currVersion = BuildConfig.VERSION_CODE;

					// 判断是否需要更新版本
					// 当有新版本时，弹出更新对话框
					if (lastVersion <= currVersion) {
						AppData.GetInstance(this).setUserId(
								jsonObject.getString("UserId"));
						String uid = AppData.GetInstance(this).getUserId();

						AppData.GetInstance(this).setLoginId(
								jsonObject.getString("LoginId"));
						AppData.GetInstance(this).setIsSupervisor(
								jsonObject.getString("IsSupervisor"));
						if (checkBox_Remember.isChecked()) {
							AppData.GetInstance(this).setServer(
									editText_Server.getText().toString()
											.trim());
							AppData.GetInstance(this).setUserName(
									editText_UserName.getText().toString()
											.trim());
							AppData.GetInstance(this).setUserPass(
									editText_Password.getText().toString()
											.trim());
						} else {
							// Without "remember", the stored server, name and password are
							// cleared.
							AppData.GetInstance(this).setServer("");
							AppData.GetInstance(this).setUserName("");
							AppData.GetInstance(this).setUserPass("");
						}

						// Drops the cached device and group lists and the stored selection, so the
						// next screen loads fresh data.
						MyApplication.getInstance().listDevice = null;
						MyApplication.getInstance().listGroup = null;
						AppData.GetInstance(this).setSelectedDevice("");
						String Type = jsonObject.getString("Type");
						AppData.GetInstance(this).setTitle(
								jsonObject.getString("UserId"));
						Tiaozhuan = false;
						// Both "Car" and "Device" accounts fetch the device list. Their navigation
						// happens in the GETUSERCAR branch.
						if (Type.equals("Car")) {
							GetListByLogin("");
						} else if (Type.equals("Device")) {
							GetListByLogin("");
						} else {
							AppData.GetInstance(this).setTitle(
									jsonObject.getString("UserName"));
							// 跳转页面传参到下个界面
							Intent intent = new Intent();
							intent.putExtra("LAST_VERSION", lastVersion);
							intent.setClass(this, MainActivity.class);
							startActivityForResult(intent, 0);
							finish();
						}
					} else {

						UpdateManager manager = new UpdateManager(this);
						Log.i("jsonObject.getString",
								jsonObject.getString("Path"));
						// 检查软件更新
						manager.showNoticeDialog(jsonObject.getString("Path"));

					}
				} else {
					Toast.makeText(this, jsonObject.getString("Message"),
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
			}
		} else if (getdate_type == "GETUSERCAR") {
			try {
				jsonObject = new JSONObject(result);
				int jresult = jsonObject.getInt("Result");
				if (jresult == 1) {
					JSONArray jsonArray = jsonObject.getJSONArray("List");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonCarObject = jsonArray.getJSONObject(i);
						// 如果为true表示是群组，每个群组只请求一次其下的车辆信息
						if (jsonCarObject.getBoolean("IsParent") == true) {
							if (GroupIdList.contains(jsonCarObject
									.getString("GroupId")) == false) {
								GroupIdList.add(jsonCarObject
										.getString("GroupId"));
								// 根据群组获取车辆信息
								GetListByLogin(jsonCarObject
										.getString("GroupId"));
							}
						} else {
							// 拼车id（判断是第一个 还是 以逗号拼接）
							if (selectedDevice.length() == 0) {
								selectedDevice = jsonCarObject
										.getString("DeviceId");
							} else {
								// Wrapping both sides in commas makes the check an exact-id match.
								// For example, with "12,34" the new id "3" gives ",12,34," without
								// ",3,", so "3" is appended.
								if (("," + selectedDevice + ",").indexOf("," + jsonCarObject
										.getString("DeviceId") + ",") < 0) { // 不存在
									selectedDevice = selectedDevice
											+ ","
											+ jsonCarObject
											.getString("DeviceId");
								}
							}

							// 保存所有的车辆id
							AppData.GetInstance(this).setSelectedDevice(
									selectedDevice);
							// 车辆数超过10辆后停止收集
							if (selectedDevice.split(",").length > 10) {
								break;
							}
						}
					}
					if (Tiaozhuan == false) {
						// 如果当前账号没有车辆，那么产生车辆ID为空
						String deviceId = "";
						// 获取到多个车辆id数组
						String[] SelectedDeviceList = selectedDevice
								.split(",");
						// 如果数组长度大于0，取数组中的第一个车辆ID
						if (SelectedDeviceList.length > 0) {
							// Splitting an empty string yields one empty element, so an account
							// with no devices reaches the error toast below.
							deviceId = SelectedDeviceList[0];
						}

						if (!TextUtils.isEmpty(deviceId)) {
							// 跳转页面传参到下个界面
							Intent intent = new Intent();
							intent.putExtra("LAST_VERSION", lastVersion);
							// 首次登陆的时候去打开第一辆车
							AppData.GetInstance(this).setFirstLogin("1");
							// The first gathered id is parsed to an Integer for MainActivity.
							// AppData's first-login flag is set just before this.
							intent.putExtra("DeviceId",
									Integer.valueOf(deviceId));
							intent.setClass(this, MainActivity.class);
							startActivityForResult(intent, 0);
							finish();
							Tiaozhuan = true;
						} else {
							Toast.makeText(this, R.string.login_id_error,
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
