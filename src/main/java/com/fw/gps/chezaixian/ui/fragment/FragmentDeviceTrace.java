/*
 * Shows one device's recorded track on a Baidu map and replays it point by point. initViews builds
 * the map, markers and range selector, then requests today's history. update sends either the
 * time-range or the 5 km request, and onWebServiceReceive fills list, draws the driving polyline
 * with drawLine, places start and end markers and rescales the play seek bar. During playback, a
 * thread started in onResume posts to mhandler at an interval set by the speed bar. mhandler steps
 * seekBar_play, whose listener calls moveToPoint to centre the map and move the marker and popup.
 * drawLine and moveToPoint share the stop-run fields, lastStopStatus, sFirstStopTime and
 * sNowStopTime, that decide where parking markers go.
 */
package com.fw.gps.chezaixian.ui.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.by.activity.DeviceHistoryView;
import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.MyApplication;
import com.fw.gps.util.WebService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备的轨迹显示界面
 */
public class FragmentDeviceTrace extends BaseFragment implements WebService.WebServiceListener,View.OnClickListener{

	/**
	 * mMapController is taken from mMapView in initViews and used for every zoom and centre
	 * change, so both are null until initViews has run.
	 */
	private MapView mMapView = null;
	private MapController mMapController = null;

	/**
	 * The two labels act as a pair; onClick selects one, deselects the other and switches the map
	 * between plain and satellite.
	 */
	private TextView mIvMap2d;// 地图类型按钮
	private TextView mIvMapSlite;

	// 存放设备的地理数据的容器
	private List<JSONObject> list;
	
	// 图层
	private GraphicsOverlay graphicsOverlay;

	boolean isRequest = false;// 是否手动触发请求定位
	/**
	 * moveToPoint zooms to level 15 only while this is true and then clears it; each successful
	 * data load sets it again, so the first replayed point of a new track is zoomed in once.
	 */
	boolean isFirstLoc = true;// 是否首次定位

	/**
	 * These layout params are read back from the marker views and reused; geoLm positions mMark
	 * and the start, end and parking markers, geoLp positions the popup.
	 */
	private MapView.LayoutParams geoLm, geoLp;
	
	//用来标志5公里轨迹的控制变量
	private boolean isLastFiveKilometers  =false;
	/** 图标 */
	private ImageView mMarkStart;
	/**
	 * mMarkStart and mMarkEnd are added to the map once in initViews and only moved and shown
	 * after data arrives; clearOverLays hides them again.
	 */
	private ImageView mMarkEnd;
	/**
	 * The moving playback marker; its image is replaced on every moveToPoint call and may be set
	 * to null when no icon applies.
	 */
	private ImageView mMark;
	/**
	 * Popup inflated from layout_pop_view; moveToPoint fills its text view and places it over the
	 * current point.
	 */
	private View mPopupW;
	// 停车点标记
	private ImageView mMarkStop[];
	
	// 时间选择器
	private RadioButton radioButton_today,radioButton_yesterday,radioButton_customer,radioButton_lastfivekilometers;
	/**
	 * The four fields are made non-focusable in initSlectorViews, so clicking opens a picker
	 * dialog instead of a keyboard.
	 */
	private EditText editText_startdate, editText_starttime, editText_enddate,
			editText_endtime;
	private Button button_search;
	/**
	 * Range selector panel, toggled by the title-bar text button and hidden after a valid search
	 * or on cancel.
	 */
	private View mRlSelector;
	//播放进度条和速度条
	private SeekBar seekBar_play,seekBar_speed;
	//界面是否处于前台
	private boolean AcvitityStart;
	//设置节点信息
	private TextView pop_textView;
	
	//播放和暂停button
	private CheckBox checkBox_play;
	
	//播放线程
	private Thread playThread =null;
	
	//定位点，用来做停车标志
	private boolean lastStopStatus = false;//保留最近一次的状态，便于连续false判断融合
	
	/**
	 * Only the first non-driving point replayed in this fragment's lifetime gets a parking icon
	 * without the 5-minute test; nothing in the code sets this back to true.
	 */
	private boolean isFirst = true;
	//总停止时间转换
	private String sFirstStopTime="";
	/**
	 * Times of the first and latest point in the current stop run, rewritten with "-" instead of
	 * "/" so compare_date's pattern can parse them; an empty sFirstStopTime means no run is open.
	 */
	private String sNowStopTime="";
	//开始结束时间
	private Date startTime,endTime;
	//开始结束日期
	private String start, end;
	//开始结束日期
	private Calendar startCalendar = Calendar.getInstance();
	/**
	 * The calendars carry the picker state; every picker callback writes into one of them and
	 * rebuilds startTime or endTime from it, so date and time edits combine.
	 */
	private Calendar endCalendar = Calendar.getInstance();

	SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy年MM月dd日"); // 用于setText设置
	/**
	 * Only sdf produces request parameters; compare_date parses with its own dash pattern, which
	 * is why stop times have their slashes replaced first.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");// 用于WebService参数
	SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm"); // 用于setText设置
	// 设备ID
	private int deviceId;
	
	/**
	 * Each message moves playback one point forward, but only while the play box is checked.
	 * setProgress fires the seek bar listener, which calls moveToPoint. At the last point the box
	 * is unchecked, and its listener enables the seek bar again. The try/catch keeps a message
	 * that arrives before the views exist from throwing.
	 */
	private Handler mhandler=new Handler(){
		public void handleMessage(Message msg) {
			try {
				if(checkBox_play.isChecked()){
					if (seekBar_play.getProgress() < seekBar_play.getMax()) {
						seekBar_play.setProgress(seekBar_play.getProgress()+1);
					} else {
						checkBox_play.setChecked(false);
					}
				}
			} 	catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	/**
	 * The back arrow finishes the activity, the right icon is hidden and the right text button
	 * opens the range selector; both clicks go through onClick.
	 */
	private void initTitle() {
		// 设置主界面中的title
		TextView tv_title = (TextView) findViewById(R.id.rl_title_bar)
				.findViewById(R.id.tv_titile);
		tv_title.setText(R.string.trace_view_title);// 轨迹地图的标题
		// 设置返回键
		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back)
				.setVisibility(View.VISIBLE);
		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back)
				.setOnClickListener(this);

		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_right).setVisibility(View.GONE);
		
		findViewById(R.id.rl_title_bar).findViewById(R.id.tv_right).setVisibility(View.VISIBLE);
		findViewById(R.id.rl_title_bar).findViewById(R.id.tv_right)
				.setOnClickListener(this);
		((TextView) findViewById(R.id.rl_title_bar).findViewById(R.id.tv_right)).setText(R.string.trace_selector);
	}

	/**
	 * The shared BMapManager is created before setContentView inflates the layout that holds the
	 * MapView. The steps then run in order: title, device id, selector views, marker views, play
	 * controls, overlay, zoom buttons and map type. The first request is sent at the end.
	 */
	@Override
	protected void initViews() {
		// 地图初始化
		MyApplication app = MyApplication.getInstance();
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(mContext);
			app.mBMapManager.init(new MyApplication.MyGeneralListener());
		}
		
		list = new LinkedList<JSONObject>();
		
		setContentView(R.layout.fragment_device_trace);
		
		initTitle();
		
		// A missing "DeviceId" argument gives 0, which is then sent as the device id.
		deviceId = getArguments().getInt("DeviceId", 0);
		
		initSlectorViews();
		
		mRlSelector = findViewById(R.id.rl_trace_selector);
		
		mPopupW = LayoutInflater.from(mContext).inflate(
				R.layout.layout_pop_view, null);

		// The marker views are created here and added to the map below with a null point and GONE
		// visibility; they are positioned only once data exists.
		mMark = new ImageView(mContext);
		mMarkStart = new ImageView(mContext);
		mMarkEnd = new ImageView(mContext);
		
		pop_textView =(TextView) mPopupW.findViewById(R.id.textcache);

		mMapView = (MapView) findViewById(R.id.bmapsView);
		mMapController = mMapView.getController();

		mMapView.getController().enableClick(true);
		mMapView.setBuiltInZoomControls(false);
		mMapView.showScaleControl(true);
		// 设置地图的默认初始位置
		mMapController.setZoom(5);
		// Points are in microdegrees, as elsewhere in this file: 35915000 and 112403500 are
		// 35.915° and 112.4035°.
		mMapController.setCenter(new GeoPoint(35915000, 112403500));
		
		// 初始化标记点的图标
		mMapView.addView(mMark, new MapView.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		mMark.setVisibility(View.GONE);
		mMapView.addView(mMarkStart, new MapView.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		mMarkStart.setVisibility(View.GONE);
		mMapView.addView(mMarkEnd, new MapView.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		mMarkEnd.setVisibility(View.GONE);
		mMapView.addView(mPopupW, new MapView.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		mPopupW.setVisibility(View.GONE);
		
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// 设置定位的坐标系
		option.setCoorType("bd09ll");
		// 设置定位的时间间隔
		option.setScanSpan(10000);
		mMapView.refresh();
		
		//播放
		checkBox_play = (CheckBox) findViewById(R.id.checkBox_play);

		// The listener refers to seekBar_play, which is assigned a few lines later; that works
		// because it only runs on later check changes. When play starts at the last point it
		// rewinds to 0, and it disables the seek bar during playback so user drags do not race the
		// handler.
		checkBox_play.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// 如果处于选定状态
				if (checkBox_play.isChecked()) {
					if(seekBar_play.getProgress()>=seekBar_play.getMax()){
						seekBar_play.setProgress(0);
					}
					seekBar_play.setEnabled(false);
				}else{
					seekBar_play.setEnabled(true);
				}
			}
		});
		
		//进度条和速度条
		seekBar_play = (SeekBar) findViewById(R.id.seekBar_play);
		seekBar_speed = (SeekBar) findViewById(R.id.seekBar_Speed);
		// The sleep in the play thread is 2^((100 - speed) / 100 * 5) * 20 ms. At 50 that is 2^2.5
		// * 20 ≈ 113 ms per point, at 100 it is 20 ms, and at 0 it is 640 ms.
		seekBar_speed.setProgress(50);

		// onProgressChanged fires for user drags and for handler steps alike, so every progress
		// change redraws the current point through moveToPoint.
		seekBar_play.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {		
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				moveToPoint(progress);
			}
		});
		
		//初始化图层对象
		graphicsOverlay = new GraphicsOverlay(mMapView);
		mMapView.getOverlays().add(graphicsOverlay);
		
		//放大缩小按钮点击事件
		findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMapController.setZoom(mMapView.getZoomLevel() + 1);
				if (mMapView.getZoomLevel() >= mMapView.getMaxZoomLevel()) {
					findViewById(R.id.button_zoomin).setEnabled(false);
				}
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});
		findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMapController.setZoom(mMapView.getZoomLevel() - 1);
				if (mMapView.getZoomLevel() <= mMapView.getMinZoomLevel()) {
					findViewById(R.id.button_zoomout).setEnabled(false);
				}
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});
		
		// 获取地图类型按钮
		mIvMap2d = (TextView) findViewById(R.id.monitor_map_2d);
		mIvMapSlite = (TextView) findViewById(R.id.monitor_map_slite);
		 
		mIvMap2d.setOnClickListener(this);
		mIvMapSlite.setOnClickListener(this);
		
		// Calling performClick routes through onClick, so the map starts in plain 2D mode with
		// that label selected.
		mIvMap2d.performClick();
		
		// The first load covers today from 00:00:00 to the current minute with seconds set to 59,
		// in local time, the same range the "today" option builds.
		startTime = new Date();
		startTime.setHours(0);
		startTime.setMinutes(0);
		startTime.setSeconds(0);
		
		
		// 结束时间为当前时间
		endTime = new Date();
		endTime.setSeconds(59);
		// 转化为yyyy/mm/dd hh:mm:ss格式的time
		start = sdf.format(startTime);
		end = sdf.format(endTime);
		
		update();
	}

	// 更新方法
	private void update() {
		if(isLastFiveKilometers){
			GetData5km();
		}else{
			GetData();
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Builds the track polyline and places parking markers as a side effect. Points with GPS and
	 * Drive both "是" are added, and each one closes any stop run. A point whose Drive is not "是"
	 * extends the run, and once the run spans at least 5 minutes from its first point a parking
	 * marker goes at that index. It goes there once per run. Points with Drive "是" but no GPS
	 * neither add nor reset. The function returns null when no point qualifies.
	 */
	public Graphic drawLine() {
		Geometry geometry = new Geometry();

		List<GeoPoint> geoList = new LinkedList<GeoPoint>();
		for (int i = 0; i < list.size(); i++) {
			try {
				// 有定位的时候就为是
				String GPS = list.get(i).getString("GPS");
				// 有车的运动状态就为是
				String Drive = list.get(i).getString("Drive");
				if (GPS.equals("是") && Drive.equals("是")) {
					// 如果有点就需要把几个数量变换成初始值
					lastStopStatus = false;
					sFirstStopTime = "";
					sNowStopTime = "";
					// The cast truncates toward zero, for example 31.2345678 * 1E6 gives 31234567.
					GeoPoint point = new GeoPoint((int) (list.get(i).getDouble(
							"BLat") * 1E6), (int) (list.get(i).getDouble("BLng") * 1E6));
					// Only the last added point is compared, so a repeated position is dropped
					// only when it immediately follows itself.
					if (geoList.size() > 0
							&& geoList.get(geoList.size() - 1).getLatitudeE6() == point
									.getLatitudeE6()
							&& geoList.get(geoList.size() - 1).getLongitudeE6() == point
									.getLongitudeE6()) {
					} else {
						geoList.add(point);
					}
				} else if (!Drive.equals("是")) {
					// 如果运动状态为否的时候判断停留时间
					if (sFirstStopTime.equals("")) {
						sFirstStopTime = list.get(i).getString("Time");
					}
					sNowStopTime = list.get(i).getString("Time");
					sFirstStopTime = sFirstStopTime.replace("/", "-");
					sNowStopTime = sNowStopTime.replace("/", "-");

					// Example: stop points at 10:00:00, 10:03:00 and 10:05:30 give 0, 3 and 5
					// minutes, so the marker goes on the third point and later points in the same
					// run only keep lastStopStatus true.
					if (compare_date(sFirstStopTime, sNowStopTime) >= 5) {
						if (!lastStopStatus) {
							lastStopStatus = true;
							// 初始化停止点
							SetStartAndEnd(i, 3);
						} else {
							lastStopStatus = true;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (geoList.size() > 0) {
			GeoPoint[] ptsArray = new GeoPoint[geoList.size()];
			for (int i = 0; i < geoList.size(); i++) {
				ptsArray[i] = geoList.get(i);
			}
			geometry.setPolyLine(ptsArray);
			Symbol symbol = new Symbol();
			Symbol.Color color = symbol.new Color();
			color.red = 0;
			color.green = 160;
			color.blue = 170;
			// 透明度
			color.alpha = 255 * 100 / 100;
			// 线宽
			symbol.setLineSymbol(color, 5);
			return new Graphic(geometry, symbol);
		}
		return null;
	}

	// 计算两个时间的差值
	public static String getDatePoor(Date endDate, Date nowDate) {
		long diff = endDate.getTime() - nowDate.getTime();
		long day = diff / (24 * 60 * 60 * 1000);
		long dayrem = diff % (24 * 60 * 60 * 1000);
		long hour = dayrem / (60 * 60 * 1000);
		long hourrem = dayrem % (60 * 60 * 1000);
		long minute = hourrem / (60 * 1000);
		return day + "天" + hour + "小时" + minute + "分钟";
	}

	// 返回两个时间之差的分钟数
	public static long compare_date(String DATE1, String DATE2) {

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			// If either string does not match the pattern, the exception is logged and 0 is
			// returned, so unparsable stop times never reach the 5-minute threshold.
			Date dt1 = df.parse(DATE1);
			Date dt2 = df.parse(DATE2);

			long diff = dt2.getTime() - dt1.getTime();
			// Whole minutes, for example 1 h 07 min gives 67. A negative difference gives zero or
			// negative minutes.
			long minutes = diff / (1000 * 60);
			return minutes;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return 0;
	}
	
	//初始获取5公里轨迹的方法
	private void GetData5km() {
		// 获取该车的轨迹坐标数据
		clearOverLays();
		WebService webService = new WebService(mContext, 0,
				true, "GetHistoryListBy5Km"); // 该接口返回最近5公里的路径
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", AppData.GetInstance(mContext).getUserId());
		map.put("loginId", AppData.GetInstance(mContext).getLoginId());
		map.put("deviceId", deviceId);
		map.put("km", 5);
		// 还要传递一个开始时间和结束时间
		map.put("startTime", start);
		map.put("endTime", end);
		// A single page of up to 10000 points is requested; no further pages are fetched.
		map.put("pageindex", "1");
		map.put("pagesize", "10000");
		webService.addWebServiceListener(this);
		webService.SyncGet(map);
	}

	// 具体获取某一时间段轨迹坐标的方法
	private void GetData() {
		// 获取该车的轨迹坐标数据
		clearOverLays();
		WebService webService = new WebService(mContext, 0,
				true, "GetHistoryListByDeviceId");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", AppData.GetInstance(mContext).getUserId());
		map.put("loginId", AppData.GetInstance(mContext).getLoginId());
		map.put("deviceId", deviceId);
		// 还要传递一个开始时间和结束时间
		map.put("startTime", start);
		map.put("endTime", end);
		map.put("pageindex", "1");
		map.put("pagesize", "10000");
		webService.addWebServiceListener(this);
		webService.SyncGet(map);
	}

	/**
	 * Resets the map before a new request. It clears list, which makes moveToPoint a no-op until
	 * data returns, hides the start, end and popup views and removes every parking marker view. It
	 * drops mMarkStop so SetStartAndEnd sizes a new array for the next list, and rebuilds the
	 * overlay list holding just the emptied polyline overlay.
	 */
	private void clearOverLays() {
		// 移除原先的数据
		list.clear();
		mMarkStart.setVisibility(View.GONE);
		mMarkEnd.setVisibility(View.GONE);
		mPopupW.setVisibility(View.GONE);
		if (mMarkStop != null) {
			for (int i = 0; i < mMarkStop.length; i++) {
				if (mMarkStop[i] != null) {
					mMapView.removeView(mMarkStop[i]);
				}
			}
			mMarkStop = null;
		}
		// 移除原先的图标
		mMapView.getOverlays().clear();
		graphicsOverlay.removeAll();
		mMapView.getOverlays().add(graphicsOverlay);
		mMapView.refresh();
	}

	@Override
	public void onDestroy() {
		// The overlays are cleared before destroy, and super.onDestroy runs last, after the map is
		// released.
		mMapView.clearAnimation();
		//移除图层
		mMapView.getOverlays().clear();
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		AcvitityStart = false;
		// Unchecking play disables playback before the thread is interrupted. The interrupt makes
		// the thread's sleep throw, which breaks its loop; an interrupt that lands between sleeps
		// still takes effect at the next sleep.
		checkBox_play.setChecked(false);
		if (playThread != null) {
			playThread.interrupt();
		}
		mMapView.onPause();
		super.onPause();
	}

	/**
	 * A fresh play thread is started on every resume and stopped by the interrupt in onPause, so
	 * one runs per visible period. It posts even when paused, since mhandler ignores messages
	 * while play is unchecked, and it reads the speed bar on each cycle.
	 */
	@Override
	public void onResume() {
		AcvitityStart = true;
		playThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while(true){
					try {
						mhandler.sendEmptyMessage(0);
						// 速度越大间隔越短，按指数变化
						Thread.sleep((long) ((Math.pow(2.0, ((100.0-seekBar_speed.getProgress())/ 100.0) * 5.0) * 20.0)));
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		});
		playThread.start();
		mMapView.onResume();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onClick(View v) {
		// Every click passes through selectorOnClick first, which handles the radio buttons and
		// cancel; the switch then handles the title bar and map-type buttons.
		selectorOnClick(v);
		switch (v.getId()) {
		case R.id.iv_back:
			getActivity().finish();
			break;
		case R.id.monitor_map_2d:
			mMapView.setSatellite(false);
			mIvMap2d.setSelected(true);
			mIvMapSlite.setSelected(false);
			break;
		case R.id.monitor_map_slite:
			mMapView.setSatellite(true);
			mIvMapSlite.setSelected(true);
			mIvMap2d.setSelected(false);
			break;
		case R.id.tv_right:
			//如果不可见设置为可见
			if(mRlSelector.getVisibility()==View.GONE){
				mRlSelector.setVisibility(View.VISIBLE);
				// Opening the panel re-applies the "today" range through selectorOnClick, filling
				// the fields, but sends no request; that waits for the search button.
				onClick(radioButton_today);
			}else{
				mRlSelector.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	public void onWebServiceReceive(String method, int tag, String result) {
		// An empty reply only shows a toast and returns; list stays as clearOverLays left it,
		// empty.
		if (TextUtils.isEmpty(result)) {
			Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		JSONObject obj;
		try {
			obj = new JSONObject(result);
			list.clear();
			// Result 1 fills list from "List". Any other code shows the server message, and
			// because list stays empty, the "no data" branch below also runs and clears the
			// overlay.
			int Result = obj.getInt("Result");
			if (Result == 1) {
				JSONArray jsonarray = obj.getJSONArray("List");

				int length = jsonarray.length();
				
				for (int i = 0; i < length; i++) {
					JSONObject jsonObj = jsonarray.getJSONObject(i);
					list.add(jsonObj);
				}
			} else if (Result == 1001) {
				// Result 1001 also closes the activity and passes 1001 back as its result.
				Toast.makeText(mContext, obj.getString("Message"), Toast.LENGTH_SHORT).show();
				if (getActivity() != null) {
					getActivity().setResult(1001);
					getActivity().finish();
				}
			} else {
				Toast.makeText(mContext, obj.getString("Message"), Toast.LENGTH_SHORT).show();
			}
			
			if (list.size() == 0) {// 未获取到任何数据
				Toast.makeText(mContext, "未获取到任何数据", Toast.LENGTH_SHORT).show();
				graphicsOverlay.setData(null);
			} else {// 成功获取到数据
				// 绘制轨迹
				Graphic graphicline = drawLine();
				graphicsOverlay.setData(graphicline);
		
				//设置初始点                  
				SetStartAndEnd(0, 1);
				//设置终点
				SetStartAndEnd(list.size() -1, 2);
				isFirstLoc = true;
				seekBar_play.setProgress(0);
				// The range is 0 to size - 1 so every progress value is a valid index into list,
				// for example 120 points give a maximum of 119.
				seekBar_play.setMax(list.size()-1);
	
				mMapView.refresh();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Places a marker for the point at position: type 1 uses the start icon, 2 the end icon and 3
	 * a parking icon. Any other type only builds the point. Each marker's layout params are reset
	 * to x = 0, y = 0, given the point and shifted down by half the icon's bound width before the
	 * view is shown.
	 */
	private void SetStartAndEnd(int position,int type) {
 		//初始化图标实例
		if (mMarkStop == null) {
			// The array is created for each new list, sized by it; clearOverLays drops it.
			mMarkStop = new ImageView[list.size()];		
		}
		
		Drawable marker;
		try {
			GeoPoint point = new GeoPoint((int) (list.get(position).getDouble("BLat") * 1E6),
					(int) (list.get(position).getDouble("BLng") * 1E6));
			
			// x and y are zeroed because the layout params object is reused and still holds the
			// previous offset.
			if(type==1){
				// 初始点
				marker = mContext.getResources().getDrawable(R.drawable.history_start);
				mMarkStart.setImageDrawable(marker);
				// 根据实际经纬度，设置对应的MapView.LayoutParams 对象
				geoLm = (MapView.LayoutParams) mMarkStart.getLayoutParams();
				geoLm.x = 0;
				geoLm.y = 0;
				geoLm.point = point;
				geoLm.y = geoLm.y + marker.getBounds().width() / 2;
				mMarkStart.setVisibility(View.VISIBLE);
				mMapView.updateViewLayout(mMarkStart, geoLm);
			}else if(type==2){
				//结束点
				marker = mContext.getResources().getDrawable(R.drawable.history_end);
				mMarkEnd.setImageDrawable(marker);
				
				// 根据实际经纬度，设置对应的MapView.LayoutParams 对象
				geoLm = (MapView.LayoutParams) mMarkEnd.getLayoutParams();
				geoLm.x = 0;
				geoLm.y = 0;
				geoLm.point = point;
				geoLm.y = geoLm.y + marker.getBounds().width() / 2;
				mMarkEnd.setVisibility(View.VISIBLE);
				mMapView.updateViewLayout(mMarkEnd, geoLm);
			}else if(type==3){
				//停止点
				if (position<mMarkStop.length) {//防止超出范围
					// A view is added to the map once per position and reused after that.
					// clearOverLays removes them.
					if (mMarkStop[position] == null) {
						mMarkStop[position] = new ImageView(mContext);
						mMapView.addView(mMarkStop[position], new MapView.LayoutParams(
								LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null,
								Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
					}
					mMarkStop[position].setVisibility(View.GONE);
					
					marker = mContext.getResources().getDrawable(R.drawable.history_parking);
					mMarkStop[position].setImageDrawable(marker);
					
					// 根据实际经纬度，设置对应的MapView.LayoutParams 对象
					geoLm = (MapView.LayoutParams) mMarkStop[position].getLayoutParams();
					geoLm.x = 0;
					geoLm.y = 0;
					geoLm.point = point;
					geoLm.y = geoLm.y + marker.getBounds().width() / 2;
					mMarkStop[position].setVisibility(View.VISIBLE);
					mMapView.updateViewLayout(mMarkStop[position], geoLm);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示定位移动到坐标点
	 * 
	 * @param progress
	 */
	private void moveToPoint(int progress) {
		if (list.size() > 0) {
			if (isFirstLoc) {
				mMapController.setZoom(15);// 设置15级
				isFirstLoc = false;
			}
			try {
				GeoPoint point = new GeoPoint(
						(int) (list.get(progress).getDouble("BLat") * 1E6),
						(int) (list.get(progress).getDouble("BLng") * 1E6));
				mMapController.setCenter(point);
				Drawable drawable = null;
				// 报警信息
				String alram = list.get(progress).getString("Alarm");
				// 设置图片类型
				int type = 2;
				// Alarm text longer than one character selects type 3 for the direction icon; an
				// empty or one-character Alarm keeps type 2.
				if (alram.length() > 1) {
					type = 3;
				}
				String Drive = list.get(progress).getString("Drive");
				list.get(progress).getString("Speed");
				String GPS = list.get(progress).getString("GPS");
				// 有车的运动状态
				if (GPS.equals("是") && Drive.equals("是")) {
					//如果有位置则清空状态
					lastStopStatus = false;
					sFirstStopTime = "";
					sNowStopTime = "";
					// The icon resource comes from CaseData.returnIconInt, given this point's
					// Direction value and the alarm type chosen above.
					drawable = mContext.getResources().getDrawable(
							CaseData.returnIconInt(list.get(progress).getInt("Direction"), type));
				} else if (!Drive.equals("是")) {
					// 停车状态
					if(isFirst){
						isFirst = false;
						lastStopStatus = false;

						// 初始化停止点
						SetStartAndEnd(progress,3);
						
						drawable = mContext.getResources().getDrawable(
								R.drawable.history_parking);
					}else {
						if (sFirstStopTime.equals("")) {
							sFirstStopTime = list.get(progress).getString("Time");
						}
						sNowStopTime = list.get(progress).getString("Time");
						sFirstStopTime = sFirstStopTime.replace("/", "-");
						sNowStopTime = sNowStopTime.replace("/", "-");

						// Same 5-minute stop-run test as drawLine, on the same shared fields, so
						// the run can carry state across drawing and replay.
						if (compare_date(sFirstStopTime, sNowStopTime) >= 5) {
							if (!lastStopStatus) {
								lastStopStatus = true;
								// 初始化停止点
								SetStartAndEnd(progress,3);

								drawable = mContext.getResources().getDrawable(
										R.drawable.history_parking);
							} else {
								lastStopStatus = true;
							}
						}
					}
				}
				
				// When no case above chose an icon, drawable stays null and the marker shows no
				// image at that point, though it stays in place.
				mMark.setImageDrawable(drawable);
				
				// 根据实际经纬度，设置对应的MapView.LayoutParams 对象
				geoLm = (MapView.LayoutParams) mMark.getLayoutParams();
				geoLm.x = 0;
				geoLm.y = 0;
				geoLm.point = point;
				if (drawable != null) {
					geoLm.y = geoLm.y + drawable.getBounds().width() / 2;
				}
				mPopupW.setVisibility(View.VISIBLE);
				mMapView.updateViewLayout(mMark, geoLm);

				// 根据实际经纬度，设置对应的MapView.LayoutParams 对象
				geoLp = (MapView.LayoutParams) mPopupW.getLayoutParams();
				geoLp.x = 0;
				geoLp.y = 0;
				geoLp.point = point;
				if (drawable != null) {
					// The popup is shifted up by half the icon's bound width while the marker is
					// shifted down by the same amount; with no icon both sit on the point itself.
					geoLp.y = geoLp.y - drawable.getBounds().width() / 2;
				}

				String text;
				text = "定位时间:" + list.get(progress).getString("Time") + "\n";// 定位时间
				text += "车辆状态:" + list.get(progress).getString("Status") + "  速度:"
						+ list.get(progress).getString("Speed") + "km/h\n";// 车辆状态和速度
				if (list.get(progress).getString("Alarm").length() > 1) {// 如果有车辆的报警信息
					text += "车辆报警:" + list.get(progress).getString("Alarm") + "\n";// 车辆报警
				}
				text += "记录时间:" + list.get(progress).getString("CreateTime")
						+ "\n";// 记录时间
				pop_textView.setText(text);

				mMark.setVisibility(View.VISIBLE);
				mMapView.updateViewLayout(mPopupW, geoLp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 
	 * 地图Item被点中的监听事件定义。
	 *
	 */
	public class locationOverlay extends MyLocationOverlay{

		public locationOverlay(MapView mapView) {
			super(mapView);
		}
	    @Override
	    protected boolean dispatchTap() {
	    	return true;
	    }
	}
	/**
	 * 时间选择器
	 */
	protected void initSlectorViews() {
		radioButton_today = (RadioButton) findViewById(R.id.radioButton_today);
		radioButton_yesterday = (RadioButton) findViewById(R.id.radioButton_yesterday);
		radioButton_customer = (RadioButton) findViewById(R.id.radioButton_customer); // 自定义
		radioButton_lastfivekilometers = (RadioButton) findViewById(R.id.radioButton_lastfivekilometers);
		// 设定点击事件
		radioButton_today.setOnClickListener(this);
		radioButton_yesterday.setOnClickListener(this);
		radioButton_customer.setOnClickListener(this);
		radioButton_lastfivekilometers.setOnClickListener(this);

		findViewById(R.id.mychildhistory_cancel_button).setOnClickListener(this);
		button_search = (Button) findViewById(R.id.mychildhistory_button);
		button_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, DeviceHistoryView.class);
				// The range is rejected if start is after end, or if it spans more than 7 days,
				// measured as a fractional day count. For example, the 1st 00:00 to the 8th 00:00
				// is exactly 7.0 and allowed, while the 8th 00:01 is just over and rejected.
				if (startTime.after(endTime)) {
					AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
							.setTitle("提示")
							.setMessage("开始时间不能大于结束时间")
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
								}
							}).create();
					alertDialog.setButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					alertDialog.show();
				} else if (((endTime.getTime() - startTime.getTime()) / (1000.0 * 60 * 60 * 24)) > 7) {
					AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
							.setTitle("提示")
							.setMessage("历史轨迹搜索间隔不能大于7天")
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
								}
							}).create();
					alertDialog.setButton(getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					alertDialog.show();
				} else {
					// 定义了开始和结束的日期和时间
					start = sdf.format(startTime);
					end = sdf.format(endTime);
					update();
					mRlSelector.setVisibility(View.GONE);
				}
			}
		});

		editText_startdate = (EditText) findViewById(R.id.mychildhistory_editText_startdate);
		editText_starttime = (EditText) findViewById(R.id.mychildhistory_editText_starttime);
		editText_enddate = (EditText) findViewById(R.id.mychildhistory_editText_enddate);
		editText_endtime = (EditText) findViewById(R.id.mychildhistory_editText_endtime);

		editText_startdate.setCursorVisible(false);
		editText_startdate.setFocusable(false);
		editText_startdate.setFocusableInTouchMode(false);

		editText_starttime.setCursorVisible(false);
		editText_starttime.setFocusable(false);
		editText_starttime.setFocusableInTouchMode(false);

		editText_enddate.setCursorVisible(false);
		editText_enddate.setFocusable(false);
		editText_enddate.setFocusableInTouchMode(false);

		editText_endtime.setCursorVisible(false);
		editText_endtime.setFocusable(false);
		editText_endtime.setFocusableInTouchMode(false);

        editText_startdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // Month is passed straight through because DatePicker and Calendar
                                // both count months from 0; the calendar's hour, minute and second
                                // are kept, so an earlier time choice survives a date change.
                                startCalendar.set(Calendar.YEAR, year);
                                startCalendar.set(Calendar.MONTH, month);
                                startCalendar.set(Calendar.DATE, dayOfMonth);
                                startTime = startCalendar.getTime();
                                editText_startdate.setText(sdfdate.format(startTime));
                            }
                        }, startCalendar.get(Calendar.YEAR),
                        startCalendar.get(Calendar.MONTH),
                        startCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        
        editText_starttime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay,
                                                  int minute) {
                                // Only hour and minute are set; the date and any seconds already
                                // in the calendar stay, for example the :59 seconds set by the
                                // "today" option.
                                startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                startCalendar.set(Calendar.MINUTE, minute);
                                startTime = startCalendar.getTime();
                                editText_starttime.setText(sdftime.format(startTime));
                            }
                        }, startCalendar.get(Calendar.HOUR_OF_DAY),
                        startCalendar.get(Calendar.MINUTE), true).show();
            }
        });

		editText_enddate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                endCalendar.set(Calendar.YEAR, year);
                                endCalendar.set(Calendar.MONTH, month);
                                endCalendar.set(Calendar.DATE, dayOfMonth);
                                endTime = endCalendar.getTime();
                                editText_enddate.setText(sdfdate.format(endTime));
                            }
                        }, endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH),
                        endCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

        editText_endtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay,
                                                  int minute) {
                                endCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                endCalendar.set(Calendar.MINUTE, minute);
                                endTime = endCalendar.getTime();
                                editText_endtime.setText(sdftime.format(endTime));
                            }
                        }, endCalendar.get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE),
                        true).show();
            }
        });
	}

	/**
	 * 选择时间段
	 * @param v
	 */
	private void selectorOnClick(View v) {
		// 如果点击的是取消的按钮
		if(v.getId()==R.id.mychildhistory_cancel_button){
			mRlSelector.setVisibility(View.GONE);
		}
		// 如果点击的是今天
		if (v == radioButton_today) {
			radioButton_today.setChecked(true);
			radioButton_lastfivekilometers.setChecked(false);
			radioButton_yesterday.setChecked(false);
			radioButton_customer.setChecked(false);
			editText_startdate.setEnabled(false);
			editText_starttime.setEnabled(false);
			editText_enddate.setEnabled(false);
			editText_endtime.setEnabled(false);

			// 开始时间为今天00:00
			startTime = new Date();
			startTime.setHours(0);
			startTime.setMinutes(0);
			startTime.setSeconds(0);

			// 结束时间为当前时间
			endTime = new Date();
			endTime.setSeconds(59);

			editText_startdate.setText(sdfdate.format(startTime));
			editText_starttime.setText(sdftime.format(startTime));
			editText_enddate.setText(sdfdate.format(endTime));
			editText_endtime.setText(sdftime.format(endTime));
			startCalendar.setTime(startTime);
			endCalendar.setTime(endTime);
			isLastFiveKilometers = false;
		} 
		// 如果点击的是昨天
		else if (v == radioButton_yesterday) {
			radioButton_today.setChecked(false);
			radioButton_lastfivekilometers.setChecked(false);
			radioButton_yesterday.setChecked(true);
			radioButton_customer.setChecked(false);
			editText_startdate.setEnabled(false);
			editText_starttime.setEnabled(false);
			editText_enddate.setEnabled(false);
			editText_endtime.setEnabled(false);

			// 给开始时间的搜索设置为从昨天 00:00开始
			startTime = new Date();
			startTime.setHours(0);
			startTime.setMinutes(0);
			startTime.setSeconds(0);
			// 结束时间为23:59
			endTime = new Date();
			endTime.setHours(23);
			endTime.setMinutes(59);
			endTime.setSeconds(59);

			startCalendar.setTime(startTime);
			startCalendar.add(Calendar.DAY_OF_YEAR, -1);
			endCalendar.setTime(endTime);
			endCalendar.add(Calendar.DAY_OF_YEAR, -1);
			startTime = startCalendar.getTime();
			endTime = endCalendar.getTime();

			editText_startdate.setText(sdfdate.format(startTime));
			editText_starttime.setText(sdftime.format(startTime));
			editText_enddate.setText(sdfdate.format(endTime));
			editText_endtime.setText(sdftime.format(endTime));
			isLastFiveKilometers = false;
		} 
		// 自定义日期
		else if (v == radioButton_customer) {
			radioButton_today.setChecked(false);
			radioButton_yesterday.setChecked(false);
			radioButton_lastfivekilometers.setChecked(false);
			radioButton_customer.setChecked(true);
			// The custom option enables the fields but leaves the current times unchanged until
			// the user edits them.
			editText_startdate.setEnabled(true);
			editText_starttime.setEnabled(true);
			editText_enddate.setEnabled(true);
			editText_endtime.setEnabled(true);
			isLastFiveKilometers = false;
		}//点击是最近5公里
		else if(v==radioButton_lastfivekilometers){
			radioButton_today.setChecked(false);
			radioButton_lastfivekilometers.setChecked(true);
			radioButton_yesterday.setChecked(false);
			radioButton_customer.setChecked(false);
			// The 5 km option also enables the time fields, because GetData5km still sends the
			// start and end strings with the km value.
			editText_startdate.setEnabled(true);
			editText_starttime.setEnabled(true);
			editText_enddate.setEnabled(true);
			editText_endtime.setEnabled(true);
			isLastFiveKilometers = true;
		}
	}

	/**
	 * Messages for this BaseFragment hook are ignored here; playback ticks are handled by
	 * mhandler.
	 */
	@Override
	public void handMessage(Message msg) {
	}
}
