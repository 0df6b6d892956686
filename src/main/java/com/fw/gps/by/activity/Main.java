/*
 * Runs the main monitoring screen. It shows a map of the vehicles whose IDs are kept as a
 * comma-separated string in AppData, using data from a tracking web service, and adds the user's
 * own location fix, a popup for one vehicle, a device search list, a slide-out menu, a statistics
 * panel and route navigation to a chosen vehicle. Each request goes out through WebService with a
 * method type from 0 to 3, and onWebServiceReceive branches on that type: 0 rebuilds the vehicle
 * lists and map markers, 1 adds group members to the selection, 2 fills the statistics labels and
 * 3 fills the search results. Requests come from two 15-second handler loops posted near the end
 * of onCreate and from a polling thread that onResume starts and onPause interrupts. The field
 * location_type holds the camera mode; the location button steps through it, and the map listener,
 * the location listener and the tracking response all read it.
 */
package com.fw.gps.by.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapStatus;
import com.baidu.mapapi.map.MKMapStatusChangeListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BNRoutePlanNode.CoordinateType;
import com.baidu.navisdk.adapter.BNaviSettingManager;
import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.baidu.navisdk.adapter.BaiduNaviManager.NaviInitListener;
import com.baidu.navisdk.adapter.BaiduNaviManager.RoutePlanListener;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.chezaixian.R;
import com.fw.gps.model.TreeNode;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.MyApplication;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Activity implements OnTouchListener,WebServiceListener,OnClickListener {
	/**
	 * Folder created under the external storage root by initDirs and passed to the navigation
	 * SDK's init as its working folder.
	 */
	private static final String APP_FOLDER_NAME = "BNSDKSimpleDemo";
	/**
	 * Key under which DemoRoutePlanListener stores the start route node in the bundle it passes to
	 * the guidance activity.
	 */
	public static final String ROUTE_PLAN_NODE = "routePlanNode";
	public static final String SHOW_CUSTOM_ITEM = "showCustomItem";
	public static final String RESET_END_NODE = "resetEndNode";
	public static final String VOID_MODE = "voidMode";
	
	private EditText editText_Search;
	/**
	 * X coordinate of the last ACTION_DOWN, kept so that onTouch can tell on MOVE and UP whether
	 * the gesture began within 30 px of the left edge and which way it went.
	 */
	private double startX;
	private RelativeLayout menu;
	private LinearLayout LlTongji;
	/**
	 * GetTongjiData sends a request only while this is true, so hiding the statistics panel stops
	 * statistics traffic even though the 15-second loop keeps running.
	 */
	private boolean LlTongjiIsShow=true;
	/**
	 * Layout params of the slide-out menu; showMenu hides the menu by setting a negative right
	 * margin equal to its width instead of changing its visibility.
	 */
	private RelativeLayout.LayoutParams menuParams;
	private boolean mIsShow = false;

	private Button button_location;

	/**
	 * Polling thread that onResume creates each time and onPause interrupts; the interrupt ends
	 * its sleep loop through InterruptedException.
	 */
	private Thread getThread = null;
	/**
	 * Index into selectedDeviceArray of the vehicle that location mode 3 is following when the
	 * user steps through the selection with the location button; it is -1 after a vehicle is
	 * picked by tapping its marker.
	 */
	private int selectedDeviceIndex=-1;
	
	/**
	 * True while mPopupW is attached to the map; every place that detaches or re-attaches the
	 * popup checks this flag first.
	 */
	private boolean popV = false;  
	private boolean FirstTongji = true;
	/**
	 * Static backing list of MyListAdapter, filled by search responses; entries found in
	 * MyApplication.listDevice are those same node objects, so selection changes made here also
	 * change the shared nodes.
	 */
	static List<TreeNode> SearchDevlist;

	private MyListAdapter myListAdapter;

	private View mPopupW = null;
	private TextView popupText = null;
	private TextView textView_Title;

	/**
	 * Index into list (vehicles with coordinates), not into listAll, of the vehicle shown in the
	 * popup; -1 means none, and getViewText and the navigation button read list.get(position).
	 */
	private int position = -1;
	/**
	 * DeviceId of the vehicle being followed, or -1; each tracking response matches this ID again
	 * to recompute position and location_car, because list is rebuilt every time.
	 */
	private int viewDevice = -1;
	/**
	 * The location button moves through these modes in order 0, 1, 2, then 3 once for each
	 * selected device, then back to 0.
	 */
	private int location_type = 0;// 0:正常模式 1：全部 2：自己 3：指定车辆
	private String getdate_type = null;// #GETUSERCAR #GETDATA #GETTONGJIDATA

	private Handler tongjiHandler = new Handler();
	private Handler trackingHandler = new Handler();
	/**
	 * Latitude and longitude in degrees of the last navigation destination, copied into the
	 * guidance activity's intent by DemoRoutePlanListener.
	 */
	private double OldEndX;
	private double OldEndY;
	/**
	 * Group IDs already requested through GetListByLogin, so a parent group that appears in more
	 * than one response is expanded only once.
	 */
	private ArrayList<String> GroupIdList = new ArrayList<String>();

	private final static String APP_SHARE_ADDR = "";
	/**
	 * External storage root path set by initDirs; it stays null when storage is not mounted, and
	 * in that case onCreate does not call initNavi.
	 */
	private String mSDCardPath = null;
	private Button mWgsNaviBtn = null;
	/**
	 * Set by the navigation SDK's initSuccess callback; routeplanToNavi only shows a warning when
	 * this is false and still goes on.
	 */
	private boolean hasInitSuccess = false;
	private final static int authBaseRequestCode = 1;
	private final static int authComRequestCode = 2;
	/**
	 * Makes routeplanToNavi request the phone-state permission only on the first attempt; later
	 * attempts without it show a message and continue to the route launch.
	 */
	private boolean hasRequestComAuth = false;

	/**
	 * Static list that onJumpToNavigator scans so that a second guidance activity is not started
	 * while one is already in it.
	 */
	public static List<Activity> activityList = new LinkedList<Activity>();
	/**
	 * Posting the next run before the request keeps a 15000 ms cycle measured from each start. The
	 * loop goes on until this runnable is removed from tongjiHandler.
	 */
	private Runnable task = new Runnable() {
		public void run() {
			tongjiHandler.postDelayed(this, 15000);
			GetTongjiData();
		}
	};
	/**
	 * Same re-posting pattern as task, driving GetData on trackingHandler; onDestroy removes it.
	 */
	private Runnable taskGetdate = new Runnable() {
		public void run() {
			trackingHandler.postDelayed(this, 15000);
			GetData();
		}
	};
	/**
	 * Scratch variable for loading the four status icons; each ImageSpan keeps the drawable it was
	 * built with, so reusing this variable does not change earlier spans.
	 */
	private Drawable d;
	/**
	 * Icon spans built once in onCreate and placed on the trailing space of each statistics label
	 * every time a type 2 response arrives.
	 */
	private ImageSpan is_online;
	private ImageSpan is_offline;
	private ImageSpan is_alarm;
	private ImageSpan is_all;

	MyApplication app;

	/**
	 * Only the cleared-box case has an effect: when the search text becomes empty, the result list
	 * is hidden and the map and its controls come back. The search button is what shows the list.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable arg0) {
			Log.d("TAG", "afterTextChanged--------------->");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

			Log.d("TAG", "beforeTextChanged--------------->");
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Log.d("TAG", "onTextChanged--------------->");

			// Reads the EditText directly rather than the passed CharSequence; both hold the new
			// text at this point.
			String searchText = editText_Search.getText().toString();
			try {
				if (searchText.equals("")) {
					listView.setVisibility(View.INVISIBLE);
					button_location.setVisibility(View.VISIBLE);
					mMapView.setVisibility(View.VISIBLE);
					findViewById(R.id.button_zoomin)
							.setVisibility(View.VISIBLE);
					findViewById(R.id.button_zoomout).setVisibility(
							View.VISIBLE);
					findViewById(R.id.checkBox_maptype).setVisibility(
							View.VISIBLE);
				}
			} catch (Exception e) {

			}

		}
	};

	/**
	 * Reads the static SearchDevlist directly, so whoever changes that list must call
	 * notifyDataSetChanged afterwards, as the search response and item click handler do.
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return SearchDevlist.size();
		}

		/**
		 * Returns the position rather than the node; callers such as the click listeners index
		 * SearchDevlist themselves.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			RelativeLayout localView = null;

			// Recycles convertView when the ListView passes one, so every image and text below
			// must be set each time or it keeps the previous row's value.
			if (convertView == null) {
				localView = (RelativeLayout) LayoutInflater.from(mContext)
						.inflate(R.layout.devicelist_item, parent, false);
			} else {
				localView = (RelativeLayout) convertView;
			}
			ImageView imageView = (ImageView) localView
					.findViewById(R.id.devicelist_item_imageView);
			ImageView seletedImageView = (ImageView) localView
					.findViewById(R.id.checkBox_Selected);
			// Selected values 0, 1 and 2 pick the check-mark image; any other value leaves the
			// image a recycled row already had.
			switch (SearchDevlist.get(position).Selected) {
			case 0:
				seletedImageView.setImageResource(R.drawable.device_selected_0);
				break;
			case 1:
				seletedImageView.setImageResource(R.drawable.device_selected_1);
				break;
			case 2:
				seletedImageView.setImageResource(R.drawable.device_selected_2);
				break;
			}
			try {
				// Status 0 to 3 picks the car icon; JSON errors here are caught below and logged,
				// leaving the rest of the row as it was.
				switch (SearchDevlist.get(position).Item.getInt("Status")) {
				case 0:
					imageView.setImageResource(R.drawable.car0);
					break;
				case 1:
					imageView.setImageResource(R.drawable.car1);
					break;
				case 2:
					imageView.setImageResource(R.drawable.car2);
					break;
				case 3:
					imageView.setImageResource(R.drawable.car3);
					break;
				}
				TextView textView_name = (TextView) localView
						.findViewById(R.id.devicelist_item_textView_name);
				// The label starts as the serial number and is replaced by "Car[Owner,Model,SN]"
				// when Car is non-empty, leaving out empty owner or model parts. For example, Car
				// "A1", owner empty and model "X" gives "A1[X,SN]".
				textView_name.setText(SearchDevlist.get(position).Item
						.getString("SN").trim());
				if (SearchDevlist.get(position).Item.getString("Car") != null) {
					if (SearchDevlist.get(position).Item.getString("Car")
							.length() > 0) {
						textView_name.setText(SearchDevlist.get(position).Item
								.getString("Car").trim()
								+ "["
								+ (SearchDevlist.get(position).Item.getString(
										"CarOwner").length() > 0 ? SearchDevlist
										.get(position).Item.getString(
												"CarOwner").trim() + ","
										: "")
								+ (SearchDevlist.get(position).Item.getString(
										"CarModel").length() > 0 ? SearchDevlist
										.get(position).Item.getString(
												"CarModel").trim() + "," : "")
								+ SearchDevlist.get(position).Item.getString(
										"SN").trim() + "]");
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return localView;
		}
	}

	/**
	 * Own position from the location listener, in microdegrees (degrees × 1e6); it stays null
	 * until the first good fix.
	 */
	private GeoPoint location_person;
	/**
	 * Position of the followed vehicle in microdegrees; it is null until a vehicle is chosen and
	 * has coordinates.
	 */
	private GeoPoint location_car;

	private MapView mMapView = null;
	private MapController mMapController = null;

	/**
	 * A single LocationData that the location listener fills in place and hands back to the
	 * overlay on each fix.
	 */
	LocationData locData = null;
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();

	private ListView listView;

	/**
	 * The three lists are created before anything that reads them, such as setTitle and the
	 * listeners, and the map manager is created and initialised before setContentView inflates the
	 * layout that holds the MapView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Uses the camera path saved in AppData when it is non-empty, otherwise the default
		// DCIM/Camera folder.
		if (AppData.GetInstance(this)
				.getCameraPath() != null
				&& AppData.GetInstance(this)
						.getCameraPath().length() > 0) {
			cameraPath = AppData.GetInstance(this)
					.getCameraPath();
		} else {
			cameraPath = defaultCameraPath;
		}
		String mImagePath = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
				+ "";

		list = new LinkedList<JSONObject>();
		listAll = new LinkedList<JSONObject>();
		listOverlay = new LinkedList<View>();

		app = MyApplication.getInstance();
		// The map manager lives on the application object, so it is created once per process and
		// shared by later Main instances.
		if (app.mBMapManager == null) {
			
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(new MyApplication.MyGeneralListener());
		}
		setContentView(com.fw.commonlib.R.layout.main);
		textView_Title = (TextView) findViewById(R.id.textView_Title);
		editText_Search = (EditText) findViewById(R.id.editText_Search);
		editText_Search.addTextChangedListener(textWatcher);
		FirstTongji = true;
		// Navigation is initialised only when external storage is mounted and the SDK folder
		// exists or could be created.
		if (initDirs()) {
			initNavi();
		}
		Resources res = getResources();
		d = res.getDrawable(R.drawable.online_0);
		// Each icon gets fixed pixel bounds before it is wrapped, because an ImageSpan uses the
		// drawable's bounds as its size.
		d.setBounds(0, 10, 30, 31);
		is_online = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);

		d = res.getDrawable(R.drawable.offline_0);
		d.setBounds(0, 10, 30, 31);
		is_offline = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);

		d = res.getDrawable(R.drawable.alarm_0);
		d.setBounds(0, 10, 30, 31);
		is_alarm = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);

		d = res.getDrawable(R.drawable.driving_0);
		d.setBounds(0, 10, 30, 31);
		is_all = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);

		// The menu is made visible here but then moved off screen, because mIsShow starts false
		// and showMenu(false) sets the right margin to minus its width.
		menu = (RelativeLayout) findViewById(R.id.menu);
		menu.setVisibility(View.VISIBLE);
		menuParams = (RelativeLayout.LayoutParams) menu.getLayoutParams();
		showMenu(mIsShow);
		// 滑动的View
		View v = findViewById(R.id.main);
		// Both the root view and the map route touches through onTouch, which consumes edge swipes
		// and touches made while the menu is open.
		v.setOnTouchListener(this);

		mMapView = (MapView) findViewById(R.id.bmapsView);
		mMapController = mMapView.getController();
		mMapView.getController().enableClick(true);
		mMapView.setBuiltInZoomControls(false);
		mMapView.setOnTouchListener(this);
		mMapView.showScaleControl(true);
		// Starting zoom and centre in microdegrees, used until the first location fix, after which
		// the listener zooms to 15 on the user's position.
		mMapController.setZoom(5);
		mMapController.setCenter(new GeoPoint(35915000, 112403500));

		/* 定位功能 */
		// 定位初始化
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		locData = new LocationData();
		LocationClientOption clientOption = new LocationClientOption();
		clientOption.setOpenGps(true);
		clientOption.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度,默认值gcj02
		// A new fix is requested every 10000 ms; each one arrives at
		// MyLocationListenner.onReceiveLocation.
		clientOption.setScanSpan(10000);
		mLocClient.setLocOption(clientOption);
		mLocClient.start();
		
		// 定位图层初始化
		myLocationOverlay = new locationOverlay(mMapView);
		// 设置定位数据
		myLocationOverlay.setData(locData);
		// 添加定位图层
		mMapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableCompass();

		mPopupW = getLayoutInflater().inflate(R.layout.pop_view, null);
		// Tapping the popup closes it and drops back to location mode 0 with no followed vehicle.
		mPopupW.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 弹出窗悬浮层
				if (popV) {
					mMapView.removeView(mPopupW);
					viewDevice = -1;
					position = -1;
					popV = false;
					location_type = 0;
					button_location
							.setBackgroundResource(R.drawable.location_normal);
					setTitle();
				}
			}
		});

		popupText = (TextView) mPopupW.findViewById(R.id.textcache); 

		// Opens the device screen for the vehicle whose popup is shown, identified by viewDevice.
		mPopupW.findViewById(R.id.button_info).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.putExtra("DeviceId", viewDevice);
						intent.setClass(Main.this, com.fw.gps.by.activity.Device.class);
						Main.this.startActivityForResult(intent, 0);
					}
				});
		//导航
		mPopupW.findViewById(R.id.button_navi).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						
						// The destination name defaults to a fixed label and is replaced by the
						// vehicle's Car name, or its SN when Car is empty. Both the own fix and
						// location_car must exist, otherwise a message is shown and nothing is
						// launched.
						try{
						String endName = "目标车辆";
						
						
								if (position != -1) try {
									endName = list.get(position).getString("Car").length() > 0 ? list
											.get(position).getString("Car")
											: list.get(position).getString("SN");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
							
						if(location_person==null)
						{
							Toast.makeText(Main.this, "暂未定位到自己的位置，请稍后再试",
									3000).show();
							return;
						}
						// Converts microdegrees back to degrees; for example, a latitude of
						// 39915000 gives 39.915.
						double x_person = location_person.getLatitudeE6() / 1.e6;
						double y_person = location_person.getLongitudeE6() / 1.e6;
						
						// The route node constructor takes longitude first, so y_person
						// (longitude) comes before x_person (latitude); the destination node below
						// follows the same order.
						BNRoutePlanNode sNodel = new BNRoutePlanNode(y_person,x_person, "我的位置", null,
								BNRoutePlanNode.CoordinateType.BD09LL);
						
						
						
						if(location_car==null)
						{
							Toast.makeText(Main.this, "location_car为空",
									3000).show();
							return;
						}
						double x_car = location_car.getLatitudeE6() / 1.e6;
						double y_car = location_car.getLongitudeE6() / 1.e6;
						// Remembered so that DemoRoutePlanListener can pass the destination to the
						// guidance activity.
						OldEndX = x_car;
						OldEndY = y_car;
						BNRoutePlanNode eNodel = new BNRoutePlanNode(y_car,x_car,
								endName, null, BNRoutePlanNode.CoordinateType.BD09LL);
						

						// Route planning starts only when the navigation SDK reports that it is
						// initialised; otherwise the tap has no further effect.
						if(sNodel!=null&&eNodel!=null){
						List<BNRoutePlanNode> list = new ArrayList<BNRoutePlanNode>();
						list.add(sNodel);
						list.add(eNodel);
						if (BaiduNaviManager.isNaviInited()) {
							Toast.makeText(Main.this, "即将启动导航", 3000).show();
							routeplanToNavi(BNRoutePlanNode.CoordinateType.BD09LL,sNodel,eNodel);}
						}
						}catch(ArithmeticException e){e.printStackTrace();}
					}
				});
		mMapView.refresh();

		findViewById(R.id.button_zoomin).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Zooms one level and disables the zoom-in button at the map's maximum;
						// the zoom-out handler below mirrors this at the minimum, and each
						// re-enables the other button.
						mMapController.setZoom(mMapView.getZoomLevel() + 1);
						if (mMapView.getZoomLevel() >= mMapView
								.getMaxZoomLevel()) {
							findViewById(R.id.button_zoomin)
									.setEnabled(false);
						}
						findViewById(R.id.button_zoomout).setEnabled(true);
					}
				});

		findViewById(R.id.button_zoomout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMapController.setZoom(mMapView.getZoomLevel() - 1);
						if (mMapView.getZoomLevel() <= mMapView
								.getMinZoomLevel()) {
							findViewById(R.id.button_zoomout).setEnabled(
									false);
						}
						findViewById(R.id.button_zoomin).setEnabled(true);

					}
				});
		LlTongji = (LinearLayout)findViewById(R.id.Layout_Tongji);
		button_tongji = (Button)findViewById(R.id.button_tongji);
		// Toggles the statistics panel and the flag that GetTongjiData checks.
		button_tongji.setOnClickListener(new OnClickListener()
		{
			@Override  
			
			public void onClick(View v) {
					if(LlTongjiIsShow)
					{
						LlTongji.setVisibility(View.GONE);
						LlTongjiIsShow=false;
					}
					else 
					{
						LlTongji.setVisibility(View.VISIBLE);
						LlTongjiIsShow = true;
					}
			}
		});
		

		button_location = (Button) findViewById(R.id.button_location);
		//全部车直接图
		button_location.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (location_type == 0 && list.size() > 0) {
					showAllPoint();
					location_type = 1;
					button_location
							.setBackgroundResource(R.drawable.location_allcar);
					if (popV) {
						mMapView.removeView(mPopupW);
					}
					viewDevice = -1;
					position = -1;
					popV = false;
					setTitle();
				} else if (location_type <= 1) {
					if (location_person != null) {
						mMapController.setCenter(location_person);
					}
					location_type = 2;
					button_location
							.setBackgroundResource(R.drawable.location_person);
					if (popV) {
						mMapView.removeView(mPopupW);
					}
					viewDevice = -1;
					position = -1;
					popV = false;
					setTitle();
				} else if (selectedDeviceArray != null
						&& (location_type == 2 || ((location_type == 3)
								&& selectedDeviceIndex > -1 && selectedDeviceIndex < (selectedDeviceArray.length - 1)))) {

					// Entering mode 3 from mode 2 starts at the first selected ID; staying in mode
					// 3 moves to the next one.
					if (location_type == 2) {
						selectedDeviceIndex = 0;
					} else {
						selectedDeviceIndex++;
					}

					try {
						location_type = 3;
						button_location
								.setBackgroundResource(R.drawable.location_car);
						viewDevice = Integer
								.parseInt(selectedDeviceArray[selectedDeviceIndex]);
						location_car = null;
						boolean flag = false;
						// Searches list, which holds only vehicles with coordinates. When the ID
						// is not there, the screen stays in mode 3 with location_car null and
						// shows a waiting message; a later tracking response that contains the
						// vehicle sets its position and opens the popup.
						for (int i = 0; i < list.size(); i++) {
							if (list.get(i).getInt("DeviceId") == viewDevice) {
								flag = true;
								position = i;
								break;
							}
						}
						setTitle();
						if (flag == false) {
							if (popV) {
								mMapView.removeView(mPopupW);
								position = -1;
								popV = false;
							}
							Toast.makeText(Main.this, "等待上线定位", 3000)
									.show();
							
							return;
						}
						// Degrees from the JSON are scaled by 1e6 and truncated to int to get the
						// map's microdegree coordinates.
						location_car = new GeoPoint(
								(int) (list.get(position)
										.getDouble("StateBLat") * 1e6),
								(int) (list.get(position)
										.getDouble("StateBLng") * 1e6));
						popupText.setText(getViewText());
						if (popV)
							mMapView.removeView(mPopupW);
						// The popup's bottom centre is anchored at the vehicle and moved 10 dp up
						// so it sits above the marker.
						MapView.LayoutParams geoLP = new MapView.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT, location_car,
								MapView.LayoutParams.BOTTOM_CENTER);
						geoLP.y = -(dip2px(10));
						popupText.setBackgroundResource(R.drawable.qipaoline);
						mMapView.addView(mPopupW, geoLP);
						popV = true;
						if (location_car != null) {
							mMapController.setCenter(location_car);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					location_type = 0;
					button_location
							.setBackgroundResource(R.drawable.location_normal);
					if (popV) {
						mMapView.removeView(mPopupW);
					}
					viewDevice = -1;
					position = -1;
					popV = false;
					setTitle();
				}

			}
		});

		// In modes 3 and 2, any map change that moves the centre away from the tracked point puts
		// it back, so panning snaps back to the vehicle or the user; other modes leave the map
		// free.
		mMapView.regMapStatusChangeListener(new MKMapStatusChangeListener() {
			@Override
			public void onMapStatusChange(MKMapStatus arg0) {
				if (location_type == 3) {
					if ((location_car != null)
							&& (mMapView.getMapCenter().getLatitudeE6() != location_car
									.getLatitudeE6() || mMapView
									.getMapCenter().getLongitudeE6() != location_car
									.getLongitudeE6())) {
						mMapController.setCenter(location_car);
					}
				} else if (location_type == 2) {
					if ((location_person != null)
							&& (mMapView.getMapCenter().getLatitudeE6() != location_person
									.getLatitudeE6() || mMapView
									.getMapCenter().getLongitudeE6() != location_person
									.getLongitudeE6())) {
						mMapController.setCenter(location_person);
					}
				}
			}

		});

		SearchDevlist = new LinkedList<TreeNode>();
		listView = (ListView) findViewById(R.id.listView);
		listView.setVisibility(View.INVISIBLE);
		myListAdapter = new MyListAdapter(this);
		// Shared cache of device nodes keyed by DeviceId; search responses reuse its nodes when
		// present, so it must exist before the first search.
		if (MyApplication.listDevice ==null)
		{
			MyApplication.listDevice = new HashMap<String,TreeNode>();
		}
		
		listView.setAdapter(myListAdapter);
		myListAdapter.notifyDataSetChanged();// 这里调用这句，记得下一次的select标记
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		listView.setCacheColorHint(Color.TRANSPARENT);

		// Selected 2 means chosen: clicking it sets 0 and rebuilds selectedDevice without that ID,
		// so "5,8,9" minus 8 gives "5,9". Clicking a 0 item sets 2 and appends its ID. An item
		// with Selected 1 is left as it is.
		listView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				try {
					if (SearchDevlist.get(pos).Selected == 2) {
						SearchDevlist.get(pos).Selected = 0;
						String[] selectedIds = selectedDevice.split(",");
						selectedDevice = "";
						int deviceId = SearchDevlist.get(pos).Item
								.getInt("DeviceId");
						
						for (int i = 0; i < selectedIds.length; i++) {
							if (Integer.parseInt(selectedIds[i]) != deviceId) {
								if (selectedDevice.length() == 0) {
									selectedDevice = selectedIds[i];
								} else {
									selectedDevice = selectedDevice
											+ ","
											+ selectedIds[i];
								}
							}
						}
					} else if (SearchDevlist.get(pos).Selected == 0) {
						
						
						//10个车辆的限制
						String [] CountArr = selectedDevice.split(",");
						// splitting an empty string still gives one element, so this check refuses
						// the click only when ten IDs are already selected.
						if(CountArr.length>9)
						{
							   Toast.makeText(Main.this,
										"最多可同时选择10台设备进行监控", 3000).show();
							   return;
						}
						SearchDevlist.get(pos).Selected = 2;
						if (selectedDevice.length() == 0) {
							selectedDevice = SearchDevlist.get(pos).Item
									.getString("DeviceId");
						} else {
							selectedDevice = selectedDevice
									+ ","
									+ SearchDevlist.get(pos).Item
											.getString("DeviceId");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The selection is saved after every click because GetData and SearchDevList read
				// it from AppData, not from this field.
				AppData.GetInstance(Main.this)
						.setSelectedDevice(selectedDevice);
				myListAdapter.notifyDataSetChanged();// 这里调用这句，记得下一次的select标记
			}

		});
		// A long press opens the device screen; if the ID cannot be read, the intent is sent
		// without a DeviceId extra.
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				Intent intent = new Intent();
				try {
					intent.putExtra("DeviceId", Integer
							.parseInt(SearchDevlist.get(pos).Item
									.getString("DeviceId")));
				} catch (NumberFormatException e2) {
					e2.printStackTrace();
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				intent.setClass(Main.this,
						com.fw.gps.by.activity.Device.class);
				Main.this.startActivityForResult(intent, 0);

				return true;
			}
		});

		findViewById(R.id.button_deviceList).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Main.this,
								DeviceList.class);
						Main.this.startActivityForResult(intent, 0);
						showMenu(false);
					}
				});
		findViewById(R.id.button_about).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Main.this,
								com.fw.gps.by.activity.About.class);
						Main.this.startActivityForResult(intent, 0);
						showMenu(false);
					}
				});
		findViewById(R.id.button_password).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Main.this,
								Password.class);
						Main.this.startActivityForResult(intent, 0);
						showMenu(false);
					}
				});
		findViewById(R.id.button_sch).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A search needs at least two characters. It swaps the map for the result
						// list and sends the request; results arrive as a type 3 response.
						if (editText_Search.getText().toString().length() >= 2) {
							listView.setVisibility(View.VISIBLE);
							button_location.setVisibility(View.INVISIBLE);
							mMapView.setVisibility(View.INVISIBLE);
							findViewById(R.id.button_zoomin).setVisibility(
									View.INVISIBLE);
							findViewById(R.id.button_zoomout).setVisibility(
									View.INVISIBLE);
							findViewById(R.id.checkBox_maptype)
									.setVisibility(View.INVISIBLE);
							listView.bringToFront();
							SearchDevList();
						} else if (editText_Search.getText().toString()
								.length() < 2) {
							Toast.makeText(Main.this,
									"请至少输入两个字符进行搜索", 3000).show();
							return;
						}
					}
				});
		findViewById(R.id.button_setting).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Main.this,
								com.fw.gps.by.activity.Setting.class);
						Main.this.startActivityForResult(intent, 0);
						showMenu(false);
					}
				});
		// Uses request code 1, the only code that onActivityResult checks for the camera path
		// result; the other menu screens use 0.
		findViewById(R.id.button_camera_path).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Main.this,
								CameraPathSettings.class);
						Main.this.startActivityForResult(intent, 1);
						showMenu(false);
					}
				});

		// 离线地图
		findViewById(R.id.button_map).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Main.this,
								OfflineMap.class);
						Main.this.startActivityForResult(intent, 0);
						showMenu(false);
					}
				});

		//报警
		findViewById(R.id.button_alarm).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Main.this,
								com.fw.gps.by.activity.Alarm.class);
						Main.this.startActivityForResult(intent, 0);
						showMenu(false);
					}
				});

		//安装查询
		findViewById(R.id.button_installsearch).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(Main.this, InstallSearch.class);
						Main.this.startActivityForResult(intent, 0);
						showMenu(false);
					}
				});
		
		//登出
		findViewById(R.id.button_logout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Asks for confirmation, then returns to the login screen with CLEAR_TOP and
				// finishes this activity.
				AlertDialog.Builder builder=new  Builder(Main.this);
				builder.setMessage("你确定要退出登录吗");
				builder.setTitle(R.string.notice);
				builder.setPositiveButton(R.string.confirm,new  android.content.DialogInterface.OnClickListener() {
			         
			         public   void  onClick(DialogInterface  dialog, int  which)
			         {
	  		        	//退出程序		 
			        	dialog.dismiss();
	  		        	Intent intent=new Intent();
	  		        	intent.setClass(Main.this, com.fw.gps.by.activity.Login.class);
	  		        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Main.this.startActivity(intent);
						Main.this.finish();
		  		     }
			     });
				builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener()
				{
					 
		  		     public void onClick(DialogInterface dialog,int whichButton)
		  		     {
		  		    	 
		  		    	 dialog .dismiss();
		  		     }
				 });
			
				builder.create().show();
				showMenu(false);
				
			}
		});
		
		// 刷新
		findViewById(R.id.button_refresh).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Builds the ID array from the current selection and needs at least one
						// ID. isFirstLoad makes the next tracking response fit all vehicles again
						// when in mode 1.
						selectedDeviceArray = selectedDevice.length() == 0 ? null : selectedDevice.split(",");
						if (selectedDeviceArray == null) {
							Toast.makeText(Main.this,
									"请先在设备列表里选择监控车辆", 3000).show();
							return;
						}
						isFirstLoad = true;
						GetData();
					}
				});
		findViewById(R.id.button_menu).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						showMenu(!mIsShow);
					}
				});
		// Starts the alert service by its action; onDestroy stops it through the explicit Alert
		// class.
		Intent intentService = new Intent();
		intentService.setAction("com.fw.gps.by.service.MY_ALERT");
		intentService.setPackage(this.getPackageName()); // Android 5.0+
															// 使用隐式意图必须指定包名
		this.startService(intentService);
		((CheckBox) findViewById(R.id.checkBox_maptype))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked()) {
							mMapView.setSatellite(true);
						} else {
							mMapView.setSatellite(false);
						}
					}
				});

		// 检测版本更新
		float lastVersion = getIntent()
				.getIntExtra("LAST_VERSION", 1);
		PackageManager pm = getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		float currentVersion = Float.parseFloat(pi.versionCode + "");
		if (currentVersion < lastVersion) {
			AlertDialog alertDialog1 = new AlertDialog.Builder(this)
					.setTitle("版本更新提示").setIcon(R.drawable.whitebglogo)
					.setMessage("手机APP已有更新版本，请及时更新。")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create();
			alertDialog1.show();
		}
		 // Loads the saved selection and posts both loops at once, so the first statistics and
		 // tracking requests go out straight away and then repeat every 15 s.
		 selectedDevice = AppData.GetInstance(this)
					.getSelectedDevice();
			selectedDeviceArray=selectedDevice.split(",");
			isFirstLoad = true;
			tongjiHandler.post(task);
			trackingHandler.post(taskGetdate);

			 selectedDevice = AppData.GetInstance(this)
					.getSelectedDevice();
			System.out.printf(selectedDevice);
			selectedDeviceArray = selectedDevice.split(",");

	}
	
	//////百度导航接口
	// 申请Android 6.0+系统敏感权限
		private boolean hasCompletePhoneAuth() {
		        PackageManager pm = this.getPackageManager();
		        for (String auth : authComArr) {
		            if (pm.checkPermission(auth, this.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
		                return false;
		            }
		        }
		        return true;
		    }

		    /**
		     * Same check as hasCompletePhoneAuth for the storage and fine-location permissions
		     * that navigation init needs.
		     */
		    private boolean hasBasePhoneAuth() {
		        PackageManager pm = this.getPackageManager();
		        for (String auth : authBaseArr) {
		            if (pm.checkPermission(auth, this.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
		                return false;
		            }
		        }
		        return true;
		    }

		    private static final String[] authBaseArr = {
		            Manifest.permission.WRITE_EXTERNAL_STORAGE,
		            Manifest.permission.ACCESS_FINE_LOCATION,
		    };
		    private static final String[] authComArr = {
		    	Manifest.permission.READ_PHONE_STATE
		    };
		/**
		 * Called from initSuccess to apply the guidance display and voice settings and to pass the
		 * tts_app_id entry to the SDK through a parameter bundle.
		 */
		private void initSetting() {
			BNaviSettingManager
					.setShowTotalRoadConditionBar(1);
			BNaviSettingManager
					.setVoiceMode(1);
			BNaviSettingManager
					.setRealRoadCondition(1);
			BNaviSettingManager.setIsAutoQuitWhenArrived(true);
			Bundle bundle = new Bundle();
			bundle.putString("tts_app_id", "YOUR_TTS_APP_ID");
			BNaviSettingManager.setNaviSdkParam(bundle);
		}

		/**
		 * Returns false when storage is not mounted or creating the folder throws; an existing
		 * folder counts as success.
		 */
		private boolean initDirs() {
			mSDCardPath = getSdcardDir();
			if (mSDCardPath == null) {
				return false;
			}
			File f = new File(mSDCardPath, APP_FOLDER_NAME);
			if (!f.exists()) {
				try {
					f.mkdir();
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
			return true;
		}

		/**
		 * Returns the external storage root only when its state is mounted; callers treat null as
		 * no storage.
		 */
		private String getSdcardDir() {
			if (Environment.getExternalStorageState().equalsIgnoreCase(
					Environment.MEDIA_MOUNTED)) {
				return Environment.getExternalStorageDirectory().toString();
			}
			return null;
		}


		private String authinfo = null;
		/**
		 * On API 23 and above, when the base permissions are missing, it requests them and returns
		 * without initialising the SDK in this call. Otherwise init is started with callbacks that
		 * report the key check and the start, success or failure of the engine.
		 */
		private void initNavi() {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!hasBasePhoneAuth()) {
					this.requestPermissions(authBaseArr, authBaseRequestCode);
					return;
				}
			}

			BaiduNaviManager.getInstance().init(this, mSDCardPath,
					APP_FOLDER_NAME, new NaviInitListener() {
						@Override
						public void onAuthResult(int status, String msg) {
							if (0 == status) {
								authinfo = "key校验成功!";
							} else {
								authinfo = "key校验失败, " + msg;
							}
							// The key-check message is stored in authinfo and shown through
							// runOnUiThread so the Toast is created on the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(Main.this, authinfo,
											Toast.LENGTH_LONG).show();
								}
							});
						}

						public void initSuccess() {
							Toast.makeText(Main.this, "百度导航引擎初始化成功",
									Toast.LENGTH_SHORT).show();
							hasInitSuccess = true;
							initSetting();
						}

						public void initStart() {

							Toast.makeText(Main.this, "百度导航引擎初始化开始",
									Toast.LENGTH_SHORT).show();
						}

						public void initFailed() {

							Toast.makeText(Main.this, "百度导航引擎初始化失败",
									Toast.LENGTH_SHORT).show();
						}

					}, null, ttsHandler, ttsPlayStateListener);
		}

		/**
		 * Handler and play-state listener handed to the navigation init; neither reacts to
		 * anything.
		 */
		private Handler ttsHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				default:
					break;
				}
			}
		};

		private BaiduNaviManager.TTSPlayStateListener ttsPlayStateListener = new BaiduNaviManager.TTSPlayStateListener() {
			@Override
			public void playStart() {
			}

			@Override
			public void playEnd() {

			}
		};

		/**
		 * Route-plan callback that opens the guidance activity once a route is ready. It passes
		 * the start node, the followed vehicle's ID, the destination coordinates and ComeFrom 1,
		 * and returns early when a guidance activity is already in activityList.
		 */
		public class DemoRoutePlanListener implements RoutePlanListener {

			private BNRoutePlanNode mBNRoutePlanNode = null;

			public DemoRoutePlanListener(BNRoutePlanNode node) {
				mBNRoutePlanNode = node;
			}

			@Override
			public void onJumpToNavigator() {
				for (Activity ac : activityList) {
					if (ac.getClass().getName()
							.endsWith("BNDemoGuideActivity")) {
						return;
					}
				}

				Intent intent = new Intent(Main.this,
						BNDemoGuideActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable(ROUTE_PLAN_NODE, mBNRoutePlanNode);
				intent.putExtras(bundle);
				intent.putExtra("DeviceId", viewDevice);
				intent.putExtra("OldEndX", OldEndX);
				intent.putExtra("OldEndY", OldEndY);
				intent.putExtra("ComeFrom", 1);
				startActivity(intent);
			}

			@Override
			public void onRoutePlanFailed() {
				Toast.makeText(Main.this, "算路失败", Toast.LENGTH_SHORT).show();
			}
		}

		private BNRoutePlanNode.CoordinateType mCoordinateType = null;

		/**
		 * Continues even when the engine is not initialised, after showing a message. Without the
		 * phone-state permission, the first call requests it and returns; later calls show a
		 * message and go on to launch with the start and end nodes.
		 */
		private void routeplanToNavi(CoordinateType coType,BNRoutePlanNode sNode,BNRoutePlanNode eNode) {
			mCoordinateType = coType;
			if (hasInitSuccess == false) {
				Toast.makeText(Main.this, "导航还未初始化!", Toast.LENGTH_SHORT)
						.show();
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!hasCompletePhoneAuth()) {
					if (!hasRequestComAuth) {
						hasRequestComAuth = true;
						this.requestPermissions(authComArr, authComRequestCode);
						return;
					} else {
						Toast.makeText(Main.this, "没有完备的权限!", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}

			if (sNode != null && eNode != null) {
				List<BNRoutePlanNode> list = new ArrayList<BNRoutePlanNode>();
				list.add(sNode);
				list.add(eNode);
				BaiduNaviManager.getInstance().launchNavigator(this, list, 1,
						true, new DemoRoutePlanListener(sNode),eventListerner);
			}
		}

		/**
		 * Forwards every navigation event to the BNEventHandler singleton unchanged.
		 */
		BaiduNaviManager.NavEventListener eventListerner = new BaiduNaviManager.NavEventListener() {

	        @Override
	        public void onCommonEventCall(int what, int arg1, int arg2, Bundle bundle) {
	            BNEventHandler.getInstance().handleNaviEvent(what, arg1, arg2, bundle);
	        }
	    };

	/**
	 * Computes the bounding box of the own position and every vehicle in list, then zooms and
	 * centres on it. A min of 0,0 marks the box as not yet started. For example, with no own fix
	 * and vehicles at (30.0, 120.0) and (31.0, 121.0), the centre is (30500000, 120500000) in
	 * microdegrees. With neither a fix nor any vehicle the box stays at 0,0.
	 */
	private void showAllPoint() {
		int minLatitudeE6 = 0;
		int minLongitudeE6 = 0;
		int maxLatitudeE6 = 0;
		int maxLongitudeE6 = 0;

		if (location_person != null) {
			maxLatitudeE6 = location_person.getLatitudeE6();
			maxLongitudeE6 = location_person.getLongitudeE6();
			minLatitudeE6 = location_person.getLatitudeE6();
			minLongitudeE6 = location_person.getLongitudeE6();
		}

		for (int i = 0; i < list.size(); i++) {
			try {
				GeoPoint locationGeoPoint = new GeoPoint(
						(int) (list.get(i).getDouble("StateBLat") * 1e6),
						(int) (list.get(i).getDouble("StateBLng") * 1e6));
				// Without an own fix the bounds are still zero, so the first vehicle sets both
				// corners before the min and max comparisons start.
				if (minLatitudeE6 == 0 && minLongitudeE6 == 0) {
					minLatitudeE6 = locationGeoPoint.getLatitudeE6();
					minLongitudeE6 = locationGeoPoint.getLongitudeE6();

					maxLatitudeE6 = locationGeoPoint.getLatitudeE6();
					maxLongitudeE6 = locationGeoPoint.getLongitudeE6();
				} else {
					// 比较最大经纬度
					if (locationGeoPoint.getLatitudeE6() > maxLatitudeE6)
						maxLatitudeE6 = locationGeoPoint.getLatitudeE6();
					// 比较最小经纬度
					if (locationGeoPoint.getLatitudeE6() < minLatitudeE6)
						minLatitudeE6 = locationGeoPoint.getLatitudeE6();

					// 比较最大经纬度
					if (locationGeoPoint.getLongitudeE6() > maxLongitudeE6)
						maxLongitudeE6 = locationGeoPoint.getLongitudeE6();
					// 比较最小经纬度
					if (locationGeoPoint.getLongitudeE6() < minLongitudeE6)
						minLongitudeE6 = locationGeoPoint.getLongitudeE6();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		GeoPoint minGeoPoint = new GeoPoint(minLatitudeE6, minLongitudeE6);
		GeoPoint maxGeoPoint = new GeoPoint(maxLatitudeE6, maxLongitudeE6);

		// The map computes the largest zoom level at which both corners fit, and the centre is the
		// midpoint of the corners in microdegrees.
		int maxZoomLevel = mMapView.getZoomToBound(minGeoPoint, maxGeoPoint);
		mMapController.setZoom(maxZoomLevel);
		mMapController.setCenter(new GeoPoint((maxLatitudeE6 + minLatitudeE6)
				/ 2, (maxLongitudeE6 + minLongitudeE6) / 2));
	}

	/**
	 * Returns true to consume a gesture that starts within 30 px of the left edge or happens while
	 * the menu is open; on UP it consumes a rightward swipe from the edge or a leftward swipe with
	 * the menu open. Returning false lets the map or view handle the event as usual.
	 */
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		switch (arg1.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = arg1.getX();
			if (startX < 30) {// 距离手机屏幕最左边30个像素内 滑动有效 否则 消费掉
				return true;
			}
			if (mIsShow) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (startX < 30) {
				if (arg1.getX() > startX) {
					return true;
				}
			}
			if (mIsShow) {
				if (arg1.getX() < startX) {
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (startX < 30) {
				return true;
			}
			if (mIsShow) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Time of the last Back press that showed the exit message; a second Back within 2000 ms
	 * finishes and exits the process.
	 */
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the menu when it is open. Every key, Back or not, returns true here, so none
		// reach the default key handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			if (mIsShow) {
				showMenu(false);
			} else {
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					finish();
					System.exit(0);
				}
			}
			return true;
		}
		return true;
	}

	protected void dialog() {
		AlertDialog.Builder builder = new Builder(Main.this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// 退出程序
						Intent intent = new Intent(Main.this, com.fw.gps.by.service.Alert.class);
						stopService(intent);
						dialog.dismiss();
						android.os.Process
								.killProcess(android.os.Process.myPid());
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * Shows the menu with a right margin of 0 and hides it with a margin of minus its width; for
	 * example, a width of 240 gives -240, which puts the menu just off screen.
	 */
	private void showMenu(boolean isShow) {
		if (isShow) {
			mIsShow = true;
			menuParams.rightMargin = 0;
		} else {
			mIsShow = false;
			menuParams.rightMargin = 0 - menuParams.width;
		}
		menu.setLayoutParams(menuParams);
	}

	/**
	 * 手动触发一次定位请求
	 */
	public void requestLocClick() {
		isFirstLoc = true;
		mLocClient.requestLocation();
		Toast.makeText(Main.this, "正在定位……", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		/**
		 * Updates the overlay and the own position on each fix. Mode 2 follows the user; otherwise
		 * only the first fix zooms to 15 and centres. isFirstLoc is cleared after any accepted
		 * fix, so a first fix that arrives in mode 2 uses up the one-time zoom.
		 */
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A failed fix carries the SDK's placeholder coordinates (4.9E-324) and is ignored.
			if (location == null || location.getLatitude() == Double.MIN_VALUE)
				return;
			locData.latitude = location.getLatitude();
			locData.longitude = location.getLongitude();
			locData.accuracy = location.getRadius();
			locData.direction = location.getDerect();
			// 更新定位数据
			myLocationOverlay.setData(locData);

			// 如果为个人位置
			location_person = new GeoPoint((int) (location.getLatitude() * 1e6),
					(int) (location.getLongitude() * 1e6));
			if (location_type == 2) {
				// 定位成功后地图自动跳到当前位置
				mMapController.setCenter(location_person);
			} else if (isFirstLoc) {

				// 第一次定位显示当前位置
				mMapController.setZoom(15);
				mMapController.setCenter(new GeoPoint(
						(int) (locData.latitude * 1e6),
						(int) (locData.longitude * 1e6)));
				isFirstLoc = false;
			}
			isFirstLoc = false;

			// 更新数据
			mMapView.refresh();

		}

		/**
		 * POI results are received but not used.
		 */
		@Override
		public void onReceivePoi(BDLocation poiLocation) {
			if (poiLocation == null) {
				return;
			}
		}
	}



	/**
	 * Removes both loop runnables so they stop re-posting and calling into this activity after
	 * destruction, destroys the map, and stops the alert service started in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tongjiHandler.removeCallbacks(task);
		trackingHandler.removeCallbacks(taskGetdate);
		mMapView.destroy();
		Intent intent = new Intent(this, com.fw.gps.by.service.Alert.class);
		stopService(intent);
	}

	/**
	 * Interrupting the polling thread ends its loop; the location client is stopped here and
	 * started again in onResume.
	 */
	@Override
	protected void onPause() {
		if (getThread != null) {
			getThread.interrupt();
		}
		mMapView.onPause();
		if (mLocClient != null) {
			mLocClient.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();

		// Each resume starts a new thread that sleeps for the AppData interval in seconds (30
		// gives 30000 ms) and then asks mhandler to run GetData on the main thread.
		getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Thread.sleep(AppData.GetInstance(Main.this)
								.getInterval() * 1000);
						mhandler.sendEmptyMessage(0);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		getThread.start();

		// 最初listview是可见的 退出时不可见 所以打开时 设为不可见
		listView.setVisibility(View.INVISIBLE);
		button_location.setVisibility(View.VISIBLE);
		mMapView.setVisibility(View.VISIBLE);
		findViewById(R.id.button_zoomin).setVisibility(View.VISIBLE);
		findViewById(R.id.button_zoomout).setVisibility(View.VISIBLE);
		findViewById(R.id.checkBox_maptype).setVisibility(View.VISIBLE);

		// The selection is read again from AppData on every resume, since AppData is where
		// selection changes are stored.
		selectedDevice = AppData.GetInstance(this)
				.getSelectedDevice();
		selectedDeviceArray = selectedDevice.split(",");
		
		   if(selectedDevice!=null&&selectedDevice.length()>0)
		   {
	           // With a single selected ID, mode is set to 3 and the button is clicked twice. The
	           // selection index is never below the array length minus 1, so the first click goes
	           // to mode 0. The second click goes to mode 1 when list has vehicles, or to mode 2
	           // otherwise.
	           if(selectedDeviceArray.length<=1) 
	    	   {  
				GetData();
				location_type = 3;
				button_location.setBackgroundResource(R.drawable.location_car);
				isFirstLoad = true;
				setTitle();
				button_location.performClick();
				button_location.performClick();
				if (location_car != null) {
						mMapController.setCenter(location_car);
				}
	    	   } else 
				{  
				// With several IDs the screen starts in mode 1, fitted to all vehicles, with any
				// popup closed.
				GetData();
					showAllPoint();
					location_type = 1;
					button_location
							.setBackgroundResource(R.drawable.location_allcar);

					// 隐藏弹出窗
					if (popV) {
						mMapView.removeView(mPopupW);
					}
					viewDevice = -1;
					position = -1;
					popV = false;

					setTitle();  
	    	  }  
		   }
	
		if (AppData.GetInstance(this)
				.getSelectedDevice().length() > 0) {
			if (selectedDevice == null
					|| !selectedDevice.equals(AppData
							.GetInstance(Main.this)
							.getSelectedDevice())) {

				isFirstLoad = true;
				if (popV) {
					mMapView.removeView(mPopupW);
					viewDevice = -1;
					position = -1;
					popV = false;
				}
				location_type = 1;
				button_location
						.setBackgroundResource(R.drawable.location_allcar);
				
				GetData();
				setTitle();
			}
		}

		// With a selection, another tracking request goes out as a first load. Without one, every
		// vehicle list, marker and popup is cleared and the mode goes back to 0.
		if (selectedDevice != null && selectedDevice.length() > 0) {
			selectedDeviceArray = selectedDevice.split(",");
			isFirstLoad = true;
			GetData();
		} else {
			list.clear();
			listAll.clear();
			for (int i = 0; i < listOverlay.size(); i++) {
				mMapView.removeView(listOverlay.get(i));
			}
			listOverlay.clear();

			if (popV) {
				mMapView.removeView(mPopupW);
				viewDevice = -1;
				position = -1;
				popV = false;
			}
			location_type = 0;
			button_location.setBackgroundResource(R.drawable.location_normal);
			location_car = null;

			mMapView.refresh();
			selectedDeviceArray = null;
		}
		// Restarts the location updates that onPause stopped.
		if (mLocClient != null) {
			mLocClient.start();
		}
		super.onResume();

	}

	/**
	 * Runs on the main thread, turning each message from the polling thread into a GetData call;
	 * any exception is logged so the loop is not affected.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				GetData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Button button_tongji;

	/**
	 * 判断sdcard是否存在
	 */
	private static boolean sdCardIsExist() {
		File file = Environment.getExternalStorageDirectory();
		if (file.equals("mounted")) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Sends a tracking request only when AppData holds a selection; method type 0 sends the reply
	 * to the tracking branch of onWebServiceReceive. isFirstLoad is passed to WebService
	 * unchanged.
	 */
	private void GetData() {
		getdate_type = "GETDATA";
		if (AppData.GetInstance(this).getSelectedDevice().length() > 0) {
			WebService request = new WebService(this, 0, isFirstLoad,
					"GetDeviceTracking");
			HashMap<String, Object> rpc = new HashMap<String, Object>();
			String userId = AppData.GetInstance(this).getUserId();
			String loginId = AppData.GetInstance(this).getLoginId();
			String selectedDevice = AppData.GetInstance(this)
					.getSelectedDevice();
			rpc.put("userId", userId);
			rpc.put("loginId", loginId);
			rpc.put("selectedDevice", selectedDevice);
			request.addWebServiceListener(this);
			request.SyncGet(rpc);
		}
	}

	/**
	 * Requests the devices of one group as method type 1; the response handler calls this again
	 * for each new parent group, so nested groups are expanded one request per group.
	 */
	private void GetListByLogin(String groupId) {
		getdate_type = "GETUSERCAR";
		WebService request = new WebService(this, 1, true,
				"GetALlDeviceListByGroupId");
		HashMap<String, Object> rpc = new HashMap<String, Object>();
		String userId = AppData.GetInstance(this).getUserId();
		String loginId = AppData.GetInstance(this).getLoginId();
		rpc.put("userId", userId);
		rpc.put("loginId", loginId);
		rpc.put("groupId", groupId);
		rpc.put("selectedDevice", "");
		request.addWebServiceListener(this);
		request.SyncGet(rpc);
	}

	/**
	 * Statistics request with method type 2, skipped while the panel is hidden.
	 */
	private void GetTongjiData() {
		if (LlTongjiIsShow) {
			getdate_type = "GETTONGJIDATA";
			WebService request = new WebService(this, 2, false,
					"GetTongjiInfo");
			HashMap<String, Object> rpc = new HashMap<String, Object>();
			String userId = AppData.GetInstance(this).getUserId();
			String loginId = AppData.GetInstance(this).getLoginId();
			rpc.put("userId", userId);
			rpc.put("loginId", loginId);
			request.addWebServiceListener(this);
			request.SyncGet(rpc);
		}
	}

	/**
	 * Search request with method type 3 that sends the typed text and the current selection;
	 * results fill SearchDevlist.
	 */
	private void SearchDevList() {
		WebService request = new WebService(this, 3, true,
				"SearchDeviceList");
		HashMap<String, Object> rpc = new HashMap<String, Object>();
		String userId = AppData.GetInstance(this).getUserId();
		String loginId = AppData.GetInstance(this).getLoginId();
		String search = editText_Search.getText().toString();
		String selectedDevice = AppData.GetInstance(this)
				.getSelectedDevice();
		rpc.put("userId", userId);
		rpc.put("loginId", loginId);
		rpc.put("search", search);
		rpc.put("selectedDevice", selectedDevice);
		
		request.addWebServiceListener(this);
		request.SyncGet(rpc);
	}

	/**
	 * Passes the map's own state to the bundle alongside the activity state; the restore method
	 * below does the reverse.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mMapView != null) {
			mMapView.onRestoreInstanceState(savedInstanceState);
		}
	}
	
	/**
	 * Result code 1001 from any child screen goes back to the login screen, as the web responses
	 * do. A result from the camera path screen (request code 1, result 0) saves the new path.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==1001)
		{
			Intent intent = new Intent();
			intent.setClass(Main.this, com.fw.gps.by.activity.Login.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Main.this.startActivity(intent);
			Main.this.finish();
		}
		else if (resultCode == 0 && requestCode == 1 && data != null) {
			String cameraPathDataValue = data.getExtras().getString("CAMERA_PATH_SETTINGS");
			if (cameraPathDataValue != null) {
				cameraPath = cameraPathDataValue;
				AppData.GetInstance(Main.this)
					.setCameraPath(cameraPathDataValue);
				Toast.makeText(
					Main.this,
					"拍照路径设置成功！",
					Toast.LENGTH_SHORT
				).show();
			}
		}
	}

	/**
	 * Branches on the method type given when the request was made. For types 0, 2 and 3, Result 1
	 * is success, 1001 shows the message and returns to login, and any other value shows the
	 * message.
	 */
	@Override
	public void onWebServiceReceive(String methodName, int methodType,
			String result) {
		if (methodType == 0) {
			
			
			try {
				JSONObject jsonObj = new JSONObject(result);
				int resultCode = jsonObj.getInt("Result");

				// Tracking success rebuilds list, listAll and every marker from scratch. listAll
				// keeps every entry, while list keeps only those with non-empty StateBLat and
				// StateBLng, so marker tags and position index list.
				if (resultCode == 1) {
					JSONArray jsonArray = jsonObj.getJSONArray("List");
					list.clear();
					listAll.clear();

					for (int i = 0; i < listOverlay.size(); i++) {
						mMapView.removeView(listOverlay.get(i));
					}
					listOverlay.clear();

					// position is reset and set again only if viewDevice is found among the
					// vehicles with coordinates; when it is not found, location_car keeps its
					// previous value.
					position = -1;
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						listAll.add(jsonObject);
						if ((jsonObject.getString("StateBLat") == null)
								|| (jsonObject.getString("StateBLat").length() == 0)) {
							continue;
						}
						if ((jsonObject.getString("StateBLng") == null)
								|| (jsonObject.getString("StateBLng").length() == 0)) {
							continue;
						}
						list.add(jsonObject);
						GeoPoint geoPoint = new GeoPoint(
								(int) (jsonObject.getDouble("StateBLat") * 1e6),
								(int) (jsonObject.getDouble("StateBLng") * 1e6));
						if (jsonObject.getInt("DeviceId") == viewDevice) {
							location_car = geoPoint;
							position = list.size() - 1;
						}
						// Icon type 3 is used when StateAlarm has more than one character;
						// otherwise an online vehicle gets 1 with a non-empty StateParkingTime and
						// 2 without, and an offline vehicle gets 0. The type and StateDirection
						// together choose the drawable through CaseData.returnIconInt.
						int imageType = 0;
						if ((jsonObject.getString("StateAlarm") != null)
								&& (jsonObject.getString("StateAlarm").length() > 1)) {
							imageType = 3;
						} else if ((jsonObject.getString("StateOnline") != null)
								&& (jsonObject.getBoolean("StateOnline"))) {
							if ((jsonObject.getString("StateParkingTime") != null)
									&& (jsonObject.getString("StateParkingTime")
											.length() != 0)) {
								imageType = 1;
							} else {
								imageType = 2;
							}
						}

						Drawable drawable = getResources().getDrawable(
								CaseData.returnIconInt(
										jsonObject.getInt("StateDirection"),
										imageType));

						View v = getLayoutInflater().inflate(
								R.layout.map_item, null);
						// Marker taps go to Main.onClick, which reads the list index stored in the
						// tag below.
						v.setOnClickListener(this);
						TextView textView = (TextView) v
								.findViewById(R.id.textView_map_item);
						ImageView imageView = (ImageView) v
								.findViewById(R.id.imageView_map_item);
						imageView.setImageDrawable(drawable);
						textView.setText(jsonObject.getString(jsonObject
								.getString("Car").length() == 0 ? "SN" : "Car"));

						v.setTag(String.valueOf(list.size() - 1));
						// The marker's top-left corner is anchored at the vehicle and moved 10 dp
						// left and up so the icon sits over the point.
						MapView.LayoutParams geoLP = new MapView.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT, geoPoint,
								-dip2px(10), -dip2px(10),
								MapView.LayoutParams.TOP_LEFT);
						listOverlay.add(v);
						mMapView.addView(v, geoLP);
					}

					// 如果显示模式为全部则自动满屏
					if ((isFirstLoad == true) && (location_type == 1)
							&& (list.size() > 0)) {
						showAllPoint();
					}
					// 如果显示模式为单个车辆 则自行定位
					if (location_type == 3) {
						if (position != -1) {
							if (popV) {
								mMapView.removeView(mPopupW);
							} 
							mMapController.setCenter(location_car);
							popupText.setText(getViewText());

							MapView.LayoutParams geoLP = new MapView.LayoutParams(
									LayoutParams.WRAP_CONTENT,
									LayoutParams.WRAP_CONTENT, location_car,
									MapView.LayoutParams.BOTTOM_CENTER);
							geoLP.y = -(dip2px(10));
							popupText
									.setBackgroundResource(R.drawable.qipaoline);
							mMapView.addView(mPopupW, geoLP);
							popV = true;
						}
					}

					mMapView.refresh();
				} else if (resultCode == 1001) {
					Toast.makeText(Main.this, jsonObj.getString("Message"),
							3000).show();
					Intent intent = new Intent();
					intent.setClass(Main.this, com.fw.gps.by.activity.Login.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Main.this.startActivity(intent);
					Main.this.finish();
				} else {
					Toast.makeText(Main.this, jsonObj.getString("Message"),
							3000).show();
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Cleared after every tracking reply, successful or not, so only the next reply after
			// a refresh, resume or start counts as a first load.
			isFirstLoad = false;
		} else if (methodType == 1) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				int resultCode = jsonObj.getInt("Result");

				// Parent groups are expanded once each. Device IDs are appended to selectedDevice
				// unless already present; wrapping both sides in commas stops partial matches, so
				// ",112," does not match ",12,". The saved selection is written after each device,
				// and handling stops once it holds more than 10 IDs.
				if (resultCode == 1) {
					JSONArray jsonArray = jsonObj.getJSONArray("List");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						if (jsonObject.getBoolean("IsParent")) {
							if (!GroupIdList.contains(jsonObject
									.getString("GroupId"))) {
								GroupIdList.add(jsonObject.getString("GroupId"));
								GetListByLogin(jsonObject.getString("GroupId"));
							}
						} else {
							if (selectedDevice.length() == 0) {
								selectedDevice = jsonObject
										.getString("DeviceId");
							} else {
								if (("," + selectedDevice + ",").indexOf("," + jsonObject
										.getString("DeviceId") + ",") < 0) {
									selectedDevice = selectedDevice
											+ ","
											+ jsonObject.getString("DeviceId");
								}
							}
							AppData.GetInstance(this)
									.setSelectedDevice(selectedDevice);
							if (selectedDevice.split(",").length > 10)
							{	
								return;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (methodType == 2) {

			try {
				JSONObject jsonObj = new JSONObject(result);
				int resultCode = jsonObj.getInt("Result");

				// Each count label gets a trailing space that the matching ImageSpan replaces with
				// an icon. For example, online "7" gives a six-character string with the span over
				// index 5 to 6; the plain setText calls just above are overwritten at once.
				if (resultCode == 1) {
					String all = jsonObj.getString("All");
					String online = jsonObj.getString("OnLine");
					String offline = jsonObj.getString("OffLine");
					String alarm = jsonObj.getString("Alarms");
					TextView textView_Online = (TextView) findViewById(R.id.textView_Online);
					TextView textView_Offline = (TextView) findViewById(R.id.textView_Offline);
					TextView textView_Alarm = (TextView) findViewById(R.id.textView_Alarm);
					TextView textView_All = (TextView) findViewById(R.id.textView_All);
					textView_Online.setText("在线[" + online + "]");
					textView_Offline.setText("离线[" + offline + "]");
					textView_Alarm.setText("警报[" + alarm + "]");
					textView_All.setText("所有[" + all + "]");

					String spanString = "在线[" + online + "]";
					spanString = spanString + " ";
					int spanIndex = spanString.length();
					SpannableString spanString2 = new SpannableString(
							spanString);
					spanString2.setSpan(is_online, spanIndex - 1, spanIndex,
							Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					textView_Online.setText(spanString2.subSequence(0,
							spanString2.length()));

					spanString = "离线[" + offline + "]";
					spanString = spanString + " ";
					spanIndex = spanString.length();
					spanString2 = new SpannableString(spanString);
					// 用ImageSpan对象替换face
					spanString2.setSpan(is_offline, spanIndex - 1, spanIndex,
							Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					textView_Offline.setText(spanString2.subSequence(0,
							spanString2.length()));

					spanString = "报警[" + alarm + "]";
					spanString = spanString + " ";
					spanIndex = spanString.length();
					spanString2 = new SpannableString(spanString);
					// 用ImageSpan对象替换face
					spanString2.setSpan(is_alarm, spanIndex - 1, spanIndex,
							Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					textView_Alarm.setText(spanString2.subSequence(0,
							spanString2.length()));

					spanString = "所有[" + all + "]";
					spanString = spanString + " ";
					spanIndex = spanString.length();
					spanString2 = new SpannableString(spanString);
					// 用ImageSpan对象替换face
					spanString2.setSpan(is_all, spanIndex - 1, spanIndex,
							Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					textView_All.setText(spanString2.subSequence(0,
							spanString2.length()));
				} else if (resultCode == 1001) {
					Toast.makeText(Main.this, jsonObj.getString("Message"),
							3000).show();
					Intent intent = new Intent();
					intent.setClass(Main.this, com.fw.gps.by.activity.Login.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Main.this.startActivity(intent);
					Main.this.finish();
				} else {
					Toast.makeText(Main.this, jsonObj.getString("Message"),
							3000).show();
					
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if (methodType == 3) {
			try {
				JSONObject jsonObj = new JSONObject(result);

				int resultCode = jsonObj.getInt("Result");
				// Rebuilds the search results. A device with a non-empty EndDate is listed only
				// while the current time is before 23:59:59 on that date, or when the user's
				// supervisor flag is "1"; a device with an empty EndDate is always listed.
				if (resultCode == 1) {
					JSONArray jsonArray = jsonObj.getJSONArray("List");
					SearchDevlist.clear();
					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String EndDate = jsonObject
								.getString("EndDate");
						if (EndDate.length() > 0) {
							String isSupervisor = AppData.GetInstance(this)
									.getIsSupervisor();
							// Slashes in EndDate are turned into dashes so that compare_date's
							// yyyy-MM-dd HH:mm:ss pattern can parse it.
							if (compare_date(
									getCurrentTime(),
									EndDate.replaceAll(
											"/", "-")
											+ " 23:59:59") == -1) {

								// An existing shared node is updated in place with the new JSON
								// and selection and then listed; a new node is listed but not
								// added to MyApplication.listDevice.
								if(MyApplication.listDevice.containsKey(jsonObject.getString("DeviceId")))
								{
									MyApplication.listDevice.get(jsonObject.getString("DeviceId")).Item = jsonObject;
									MyApplication.listDevice.get(jsonObject.getString("DeviceId")).Selected = jsonObject
											.getInt("Selected");
									SearchDevlist.add(MyApplication.listDevice.get(jsonObject.getString("DeviceId")));
								}
								else {
								TreeNode tn = new TreeNode();
								tn.Item = jsonObject;
								tn.Selected = jsonObject
										.getInt("Selected");
								SearchDevlist.add(tn);}
							} else if (isSupervisor.equals("1")) {
								if(MyApplication.listDevice.containsKey(jsonObject.getString("DeviceId")))
								{
									MyApplication.listDevice.get(jsonObject.getString("DeviceId")).Item = jsonObject;
									MyApplication.listDevice.get(jsonObject.getString("DeviceId")).Selected = jsonObject
											.getInt("Selected");
									SearchDevlist.add(MyApplication.listDevice.get(jsonObject.getString("DeviceId")));
								}
								else {
								TreeNode tn = new TreeNode();
								tn.Item = jsonObject;
								tn.Selected = jsonObject
										.getInt("Selected");
								SearchDevlist.add(tn);}
							}
						} else {
							if(MyApplication.listDevice.containsKey(jsonObject.getString("DeviceId")))
							{
								MyApplication.listDevice.get(jsonObject.getString("DeviceId")).Item = jsonObject;
								MyApplication.listDevice.get(jsonObject.getString("DeviceId")).Selected = jsonObject
										.getInt("Selected");
								SearchDevlist.add(MyApplication.listDevice.get(jsonObject.getString("DeviceId")));
							}
							else {
							TreeNode tn = new TreeNode();
							tn.Item = jsonObject;
							tn.Selected = jsonObject
									.getInt("Selected");
							SearchDevlist.add(tn);}
						}
					}
					myListAdapter.notifyDataSetChanged();// 这里调用这句，记得下一次的select标记
					// The adapter is refreshed before this check, so an empty result clears the
					// list and also shows the "nothing found" message.
					if (jsonArray.length() == 0) {
						Toast.makeText(Main.this, "未搜索到任何设备",
								3000).show();
					}
				}
				else if (resultCode == 1001) {
					Toast.makeText(Main.this, jsonObj.getString("Message"),
							3000).show();
					Intent intent = new Intent();
					intent.setClass(Main.this, com.fw.gps.by.activity.Login.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Main.this.startActivity(intent);
					Main.this.finish();
				}
				else {
					Toast.makeText(Main.this, jsonObj.getString("Message"),
							3000).show();
				}}	catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Current local time in the same pattern that compare_date parses.
	 */
	public static String getCurrentTime() {
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateString = formatter.format(currentTime);
		return dateString;
	}

	/**
	 * Returns 1, -1 or 0 as the first date is after, before or equal to the second. A parse
	 * failure also returns 0, which the search filter treats as not before the end date.
	 */
	public static int compare_date(String DATE1, String DATE2) {

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date dt1 = df.parse(DATE1);
			Date dt2 = df.parse(DATE2);
			if (dt1.getTime() > dt2.getTime()) {
				return 1;
			} else if (dt1.getTime() < dt2.getTime()) {
				return -1;
			} else {
				return 0;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return 0;
	}

	/**
	 * Marker tap: the tag holds the vehicle's index in list. It sets mode 3 with the selection
	 * index at -1, so the next press of the location button goes to mode 0 instead of stepping
	 * through the selection.
	 */
	@Override
	public void onClick(View v) {
		position = Integer.parseInt(v.getTag().toString());

		try {
			viewDevice = list.get(position).getInt("DeviceId");
			location_type = 3;
			selectedDeviceIndex=-1;
			button_location.setBackgroundResource(R.drawable.location_car);
			setTitle();
			location_car = new GeoPoint(
					(int) (list.get(position).getDouble("StateBLat") * 1e6),
					(int) (list.get(position).getDouble("StateBLng") * 1e6));
			popupText.setText(getViewText());

			if (popV) {
				mMapView.removeView(mPopupW);
			} 
			MapView.LayoutParams geoLP = new MapView.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					location_car, MapView.LayoutParams.BOTTOM_CENTER);
			geoLP.y = -(dip2px(10));
			popupText.setBackgroundResource(R.drawable.qipaoline);
			mMapView.addView(mPopupW, geoLP);
			popV = true;
			mMapController.setCenter(location_car);
		} catch (NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		((MarginLayoutParams) params).setMargins(10, 10, 10, 10);
		listView.setLayoutParams(params);
	}

	/**
	 * Builds the popup text from list.get(position). The first line is the Car name with
	 * "[Owner,Model]", or with a single bracket when only one of them is set, or the SN when Car
	 * is empty; for example, Car "A1", owner "X" and model empty give "A1[X]". The following lines
	 * give last fix time, car status, device status, speed, update time, address and report
	 * interval. A missing key stops the build and returns the text so far.
	 */
	private String getViewText() {
		String viewText = "";
		try {
			int carNameLength = list.get(position).getString("Car").length();
			if (carNameLength > 0) {
				viewText = list.get(position).getString("Car");
				if (list.get(position).getString("CarOwner").length() > 0
						&& list.get(position).getString("CarModel").length() > 0) {
					viewText += "[" + list.get(position).getString("CarOwner")
							+ "," + list.get(position).getString("CarModel")
							+ "]";
				} else {
					if (list.get(position).getString("CarOwner").length() > 0) {
						viewText += "["
								+ list.get(position).getString("CarOwner")
								+ "]";
					}
					if (list.get(position).getString("CarModel").length() > 0) {
						viewText += "["
								+ list.get(position).getString("CarModel")
								+ "]";
					}
				}
			} else {
				viewText = list.get(position).getString("SN");
			}

			viewText += "\n";

			viewText += "最后定位:" + list.get(position).getString("StateTime")
					+ "\n";

			String carstatus = list.get(position).getString("StateCarStatus");
			// An ignition-on marker in StateCarStatus is replaced by one of two labels, chosen by
			// whether StateSpeed is exactly "0"; an ignition-off marker is replaced by a single
			// label.
			if (carstatus.indexOf("ACC开") != -1) {
				if ("0".equals(list.get(position).getString("StateSpeed"))) {
					carstatus = carstatus.replace("ACC开", "启动怠慢");
				} else {
					carstatus = carstatus.replace("ACC开", "启动行驶");
				}
			} else if (carstatus.indexOf("ACC关") != -1) {
				carstatus = carstatus.replace("ACC关", "熄火");
			}
			viewText += "车辆状态:"
					+ carstatus
					+ "\n"
					+ "设备状态:"
					+ list.get(position).getString("StateStatus")
					+ "  "
					+ "速度:"
					+ list.get(position).getString("StateSpeed")
					+ "km/h"
					+ "\n"
					+ "更新时间:"
					+ list.get(position).getString("StateUpdateTime");
			if (list.get(position).getString("StateAddress") != null) {
				viewText += "\n" + "当前地址:"
						+ list.get(position).getString("StateAddress");
			}
			if (list.get(position).getString("State010Time") != null) {
				viewText += "\n" + "回传间隔: "
						+ list.get(position).getString("State010Time") + "秒";
			}
		} catch (NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return viewText;
	}

	// dp转px
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	// 根据应用程序的包名检测相应APP是否安装
	private boolean isInstallByread(String packageName) {
		return new File("/data/data/" + packageName).exists();
	}

	/**
	 * In mode 3 with a followed vehicle, the title is that vehicle's Car name, or its SN, looked
	 * up in listAll so vehicles without coordinates still have a name. If the ID is not found the
	 * title is left unchanged; every other case shows the fixed title.
	 */
	private void setTitle() {

		if (listAll != null) {
			if (location_type == 3) {
				if (viewDevice > -1) {
					for (int i = 0; i < listAll.size(); i++) {
						try {
							if (listAll.get(i).getInt("DeviceId") == viewDevice) {
								if (listAll.get(i).getString("Car").length() > 0) {
									textView_Title.setText(listAll.get(i)
											.getString("Car"));
								} else {
									textView_Title.setText(listAll.get(i)
											.getString("SN"));
								}
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					textView_Title.setText("监控中心");
				}
			} else {
				textView_Title.setText("监控中心");
			}
		} else {

			textView_Title.setText("监控中心");
		}
	}


	// px转dp
	public int px2dip(float pxValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Views of the current vehicle markers, kept so each tracking reply can remove them from the
	 * map before adding new ones.
	 */
	private List<View> listOverlay;
	private List<JSONObject> list;
	private List<JSONObject> listAll;

	/**
	 * Selected IDs split from selectedDevice; the location button steps through it in mode 3, and
	 * onResume and the refresh button build it again.
	 */
	private String[] selectedDeviceArray;

	/**
	 * Comma-separated selected DeviceIds, a working copy of the AppData value that the list clicks
	 * and group expansion change and then write back.
	 */
	private String selectedDevice;


	/**
	 * Marks the next tracking reply as a first load, which lets mode 1 fit all vehicles and is
	 * passed to WebService.
	 */
	boolean isFirstLoad = true;

	/**
	 * Static photo folder path, set in onCreate from AppData or the default and replaced by a
	 * result from the camera path screen.
	 */
	public static String cameraPath;

    public static String defaultCameraPath =
            Environment.getExternalStorageDirectory() + "/DCIM/Camera";// 默认拍照存放路径

	/**
	 * Set so the next accepted location fix zooms to 15 and centres on the user; the listener
	 * clears it after any fix.
	 */
	boolean isFirstLoc = true;// 是否首次定位
	locationOverlay myLocationOverlay = null;

	/**
	 * Own-location overlay whose dispatchTap returns true, reporting taps on the own-position
	 * marker as handled without further action.
	 */
	public class locationOverlay extends MyLocationOverlay {

		public locationOverlay(MapView mapView) {
			super(mapView);
		}

		@Override
		protected boolean dispatchTap() {
			return true;
		}

	}

}
