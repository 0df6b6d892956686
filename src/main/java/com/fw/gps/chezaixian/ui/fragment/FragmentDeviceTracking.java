/*
 * Shows one tracked vehicle, picked by the DeviceId argument, on a map next to the phone's own
 * fix, and can hand both positions to turn-by-turn navigation. While the fragment is resumed, a
 * background thread wakes every configured interval and posts to a handler that calls GetData.
 * Each response replaces the car marker, updates deviceState and location_car, and may re-attach
 * the info popup. The location client feeds location_person in parallel, and once both points
 * exist drawLine joins them and shows their distance. location_type, changed by the locate button,
 * the popup and clicks, decides which point the map follows, while popV records whether the single
 * popup view is attached. Navigation must first be initialised through initNavi, which needs a
 * storage folder and permissions; navi and routeplanToNavi then launch it.
 */
package com.fw.gps.chezaixian.ui.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapStatus;
import com.baidu.mapapi.map.MKMapStatusChangeListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.navisdk.adapter.BNOuterLogUtil;
import com.baidu.navisdk.adapter.BNOuterTTSPlayerCallback;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BNaviSettingManager;
import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.by.activity.BNDemoGuideActivity;
import com.fw.gps.by.activity.BNEventHandler;
import com.fw.gps.chezaixian.R;
import com.fw.gps.chezaixian.ui.activity.DeviceActivity;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.MyApplication;
import com.fw.gps.util.WebService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDeviceTracking extends BaseFragment implements WebService.WebServiceListener,
        View.OnClickListener {
	private MapView mMapView = null;
	private MapController mMapController = null;
	LocationData locData = null;
	public MyLocationListenner myListener = new MyLocationListenner();
	locationOverlay myLocationOverlay = null;
	boolean isFirstLoad = true;
	boolean isFirstLoc = true;
	/**
	 * Marker views added by the last successful response; onWebServiceReceive removes each one
	 * from mMapView and clears this list before adding the new marker, so the list holds at most
	 * the current one.
	 */
	private List<View> listOverlay;
	private GraphicsOverlay graphicsOverlay;
	LocationClient mLocClient;
	/**
	 * Read from the DeviceId argument, 0 when absent; sent as selectedDevice and compared with the
	 * response's DeviceId before the locate button shows the car.
	 */
	private int deviceId;
	/**
	 * Car and phone positions in integer microdegrees, e.g. latitude 39.908749 becomes 39908749
	 * via (int)(lat*1e6), which truncates any further digits; each stays null until its first fix,
	 * and drawLine and showAllPoint need both.
	 */
	private GeoPoint location_car;
	private GeoPoint location_person;
	/**
	 * Polling thread, created anew and started in each onResume and interrupted in onPause.
	 */
	private Thread getThread = null;
	/**
	 * True while mPopupW is attached to mMapView; each place that adds the popup first removes it
	 * when this is set, so the single view is not attached twice.
	 */
	private boolean popV = false;
	private View mPopupW = null;
	private TextView popupText = null;
	private TextView mTvPopTitle;
	private TextView mTvTitle;

	private int location_type = 0;// 0:无定位 1:所有定位 2：个人定位 3：车辆定位
	private ImageView button_location;
	/**
	 * Set in onResume and cleared in onPause; the location listener redraws the line and refreshes
	 * the map only while it is true.
	 */
	private boolean start = false;
	private EditText StartXText = null;
	private EditText StartYText = null;
	private EditText EndXText = null;
	private EditText EndYText = null;
	private EditText TypeText = null;
	private String mSDCardPath = null;
	private static final String APP_FOLDER_NAME = "BNSDKSimpleDemo";

	private Button mWgsNaviBtn = null;
	private boolean hasInitSuccess = false;
	/**
	 * Lets routeplanToNavi request READ_PHONE_STATE only once; later calls without the grant show
	 * a toast and carry on.
	 */
	private boolean hasRequestComAuth = false;
	/**
	 * First element of the last successful response's List array, read by getTitle, getViewText,
	 * navi and the locate and click handlers; null until a response arrives.
	 */
	private JSONObject deviceState;
	/**
	 * Destination latitude and longitude last set by navi, forwarded to the guide activity in
	 * onJumpToNavigator.
	 */
	private double OldEndX;
	private double OldEndY;
	private TextView mTvDistance;
	private TextView mIvMap2d;
	private TextView mIvMapSlite;

	/**
	 * Looks the title bar up again for each view; the back and right icons both route to onClick,
	 * where iv_back finishes the activity and iv_right forces a fresh GetData.
	 */
	private void initTitle() {
		mTvTitle = (TextView) findViewById(R.id.rl_title_bar).findViewById(
				R.id.tv_titile);
		((TextView) findViewById(R.id.rl_title_bar).findViewById(R.id.tv_titile))
				.setText(R.string.track_title);
		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back)
				.setVisibility(View.VISIBLE);
		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back)
				.setOnClickListener(this);
		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_right)
				.setVisibility(View.VISIBLE);
		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_right)
				.setOnClickListener(this);
	}

	@Override
	protected void initViews() {
		listOverlay = new LinkedList<View>();
		// getArguments() must be non-null here or this line throws.
		deviceId = getArguments().getInt("DeviceId", 0);
		MyApplication app = MyApplication.getInstance();
		// The map manager lives on the application and is created only when missing; it has to
		// exist before setContentView inflates the layout holding the MapView.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(mContext);
			app.mBMapManager
					.init(new MyApplication.MyGeneralListener());
		}
		setContentView(R.layout.fragment_device_track);
		initTitle();
		mIvMap2d = (TextView) findViewById(R.id.monitor_map_2d);
		mIvMapSlite = (TextView) findViewById(R.id.monitor_map_slite);
		mIvMap2d.setOnClickListener(this);
		mIvMapSlite.setOnClickListener(this);

		mTvDistance = (TextView) findViewById(R.id.tvDistance);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Log.i("crug", Thread.currentThread().getName());
				delayTest();
			}
		}, 500);
		BNOuterLogUtil.setLogSwitcher(true);
		// Navigation setup runs only when external storage is mounted and the app folder exists or
		// can be created.
		if (initDirs()) {
			initNavi();
		}

		if (mWgsNaviBtn != null) {
			mWgsNaviBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (BaiduNaviManager.isNaviInited()) {
						double SX = 0;
						double SY = 0;
						try {
							TypeText.setText("BD09LL");
							double centerlatitude = 0;
							double centerlongitude = 0;
							if (TypeText.getText().toString().length() == 0) {
								centerlatitude = location_person.getLatitudeE6() / 1E6;
								StartXText.setText(Double.toString(centerlatitude));
								centerlongitude = location_person.getLongitudeE6() / 1E6;
								StartYText.setText(Double.toString(centerlongitude));
								SX = location_car.getLatitudeE6() / 1E6;
								EndXText.setText(Double.toString(SX));
								SY = location_car.getLongitudeE6() / 1E6;
								EndYText.setText(Double.toString(SY));
							} else {
								if (StartXText.getText().toString().length() != 0) {
									centerlatitude = Double.parseDouble(StartXText
											.getText().toString());
								} else {
									StartXText.setText("40.050969");// 默认为百度大厦坐标
									centerlatitude = Double.parseDouble(StartXText
											.getText().toString());
								}
								if (StartYText.getText().toString().length() != 0) {
									centerlongitude = Double.parseDouble(StartYText
											.getText().toString());
								} else {
									StartYText.setText("116.300821");// 默认为百度大厦坐标
									centerlongitude = Double.parseDouble(StartYText
											.getText().toString());
								}
								if (EndXText.getText().toString().length() != 0) {
									SX = Double.parseDouble(EndXText.getText().toString());
								} else {
									EndXText.setText("39.908749");// 默认为天安门坐标
									SX = Double.parseDouble(EndXText.getText().toString());
								}
								if (EndYText.getText().toString().length() != 0) {
									SY = Double.parseDouble(EndYText.getText().toString());
								} else {
									EndYText.setText("116.397491");// 默认为天安门坐标
									SY = Double.parseDouble(EndYText.getText().toString());
								}
							}
							// BD09LL为百度经纬度坐标
							BNRoutePlanNode startNode = new BNRoutePlanNode(centerlongitude,
									centerlatitude, "我的位置", null, BNRoutePlanNode.CoordinateType.BD09LL);
							BNRoutePlanNode endNode = new BNRoutePlanNode(SY, SX, "结束位置",
									null, BNRoutePlanNode.CoordinateType.BD09LL);
							routeplanToNavi(BNRoutePlanNode.CoordinateType.BD09LL, startNode, endNode);
						} catch (ArithmeticException e) {
							Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT)
									.show();
							e.printStackTrace();
						}

					}
				}

			});
		}

		mMapView = (MapView) findViewById(R.id.bmapsView);
		mMapController = mMapView.getController();
		mMapView.getController().enableClick(true);
		mMapView.setBuiltInZoomControls(false);
		mMapView.showScaleControl(true);
		// Starting view before any fix: zoom 5 around a fixed point given in microdegrees; the
		// first response later zooms to 15 on the car.
		mMapController.setZoom(5);
		mMapController.setCenter(new GeoPoint(35915000, 112403500));
		// One graphics overlay is reused by drawLine, which clears it before setting the new line.
		graphicsOverlay = new GraphicsOverlay(mMapView);
		mMapView.getOverlays().add(graphicsOverlay);
		// 定位初始化
		mLocClient = new LocationClient(mContext.getApplicationContext());
		mLocClient.registerLocationListener(myListener);
		locData = new LocationData();
		// 设置定位选项
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开Gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a fix every 10000 ms, that is every 10 s, while the client is started by
		// onResume.
		option.setScanSpan(10000);
		mLocClient.setLocOption(option);
		myLocationOverlay = new locationOverlay(mMapView);
		myLocationOverlay.setData(locData);
		mMapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableCompass();
		// The popup is inflated once and reused; tapping its body detaches it and sets
		// location_type to 0, so the map stops following the car.
		mPopupW = getLayoutInflater().inflate(R.layout.layout_device_info_pop2,
				null);
		mPopupW.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (popV) {
					mMapView.removeView(mPopupW);
					popV = false;
					location_type = 0;
					button_location.setImageResource(R.drawable.location_normal);
				}
			}
		});

		popupText = (TextView) mPopupW.findViewById(R.id.textcache);
		mTvPopTitle = (TextView) mPopupW.findViewById(R.id.tv_pop_title);
		mTvPopAlarm = (TextView) mPopupW.findViewById(R.id.tv_pop_alarm);
		mPopupW.findViewById(R.id.button_navi).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				navi();
			}
		});
		// 刷新地图
		mMapView.refresh();

		// Each tap moves one zoom level; once the map reports its maximum the button disables
		// itself, and the opposite button is re-enabled. For example, if the maximum were 19, a
		// tap from 18 reaches 19 and greys out zoom-in.
		findViewById(R.id.button_zoomin).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMapController.setZoom(mMapView.getZoomLevel() + 1);
						if (mMapView.getZoomLevel() >= mMapView.getMaxZoomLevel()) {
							findViewById(R.id.button_zoomin).setEnabled(false);
						}
						findViewById(R.id.button_zoomout).setEnabled(true);
					}
				});

		findViewById(R.id.button_zoomout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMapController.setZoom(mMapView.getZoomLevel() - 1);
						if (mMapView.getZoomLevel() <= mMapView.getMinZoomLevel()) {
							findViewById(R.id.button_zoomout).setEnabled(false);
						}
						findViewById(R.id.button_zoomin).setEnabled(true);
					}
				});

		button_location = (ImageView) findViewById(R.id.button_location);
		// Cycles location_type: 0 with both points known goes to 1 and fits both; otherwise 0 or 1
		// go to 2 and follow the phone; 2 goes to 3 and follows the car once deviceState exists;
		// any other case resets to 0. For example, from 0 with no phone fix yet, a tap jumps
		// straight to 2.
		button_location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (location_type == 0 && location_car != null && location_person != null) {// 同时定位全部
					showAllPoint();
					location_type = 1;
					button_location.setImageResource(R.drawable.location_allcar);
					if (popV) {
						mMapView.removeView(mPopupW);
					}
					popV = false;
				} else if (location_type <= 1) {// 转换为个人定位
					if (location_person != null) {
						mMapController.setCenter(location_person);
					}
					location_type = 2;
					button_location.setImageResource(R.drawable.location_person);
					if (popV) {
						mMapView.removeView(mPopupW);
					}
					popV = false;
				} else if (location_type == 2 && deviceState != null) {// 转换为车辆定位
					try {
						location_type = 3;
						button_location.setImageResource(R.drawable.location_car);
						// Cleared first so that a response for another device leaves no old car
						// point behind while the toast is shown.
						location_car = null;
						if (deviceState.getInt("DeviceId") != deviceId) {
							if (popV) {
								mMapView.removeView(mPopupW);
								popV = false;
							}
							Toast.makeText(mContext, "等待上线定位", Toast.LENGTH_SHORT)
									.show();
						} else {
							location_car = new GeoPoint(
									(int) (deviceState.getDouble("StateBLat") * 1e6),
									(int) (deviceState.getDouble("StateBLng") * 1e6));
							setActivityCarLoc(location_car);
							popupText.setText(getViewText());
							mTvPopTitle.setText(getTitle());
							if (popV) {
								mMapView.removeView(mPopupW);
							}
							MapView.LayoutParams layoutParam = new MapView.LayoutParams(
									MapView.LayoutParams.WRAP_CONTENT,
									MapView.LayoutParams.WRAP_CONTENT, location_car,
									MapView.LayoutParams.BOTTOM_CENTER);
							// Shifts the popup up by 10 dp from its bottom-center anchor on the
							// car point.
							layoutParam.y = -dip2px(10);
							mMapView.addView(mPopupW, layoutParam);
							popV = true;
							mMapController.setCenter(location_car);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {// 关闭定位
					location_type = 0;
					button_location.setImageResource(R.drawable.location_normal);
					if (popV) {
						mMapView.removeView(mPopupW);
					}
					popV = false;
				}
			}
		});

		// Pins the map: while location_type is 3 (car) or 2 (phone), any pan or zoom that moves
		// the center off the followed point snaps it back. Other modes leave the map free. The
		// test compares exact microdegree values, so only an identical center stops the
		// re-centering.
		mMapView.regMapStatusChangeListener(new MKMapStatusChangeListener() {
			@Override
			public void onMapStatusChange(MKMapStatus arg0) {
				if (location_type == 3) {
					if (location_car != null) {
						if ((mMapView.getMapCenter().getLatitudeE6() != location_car
								.getLatitudeE6())
								|| (mMapView.getMapCenter().getLongitudeE6() != location_car
								.getLongitudeE6())) {
							mMapController.setCenter(location_car);
						}
					}
				} else if (location_type == 2) {
					if (location_person != null) {
						if ((mMapView.getMapCenter().getLatitudeE6() != location_person
								.getLatitudeE6())
								|| (mMapView.getMapCenter().getLongitudeE6() != location_person
								.getLongitudeE6())) {
							mMapController.setCenter(location_person);
						}
					}
				}
			}
		});
		// Selects 2D mode through the same onClick path the button uses, so the map type and the
		// button selection start in step.
		mIvMap2d.performClick();
	}

	/**
	 * The host must be a DeviceActivity; any other host makes this cast throw ClassCastException.
	 */
	private void setActivityCarLoc(GeoPoint carLocation) {
		((DeviceActivity) getActivity()).setCarLocation(carLocation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Own-location overlay whose tap hook reports every tap as handled and does nothing else.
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

	/**
	 * Draws a straight line from car to phone and writes their distance to mTvDistance; does
	 * nothing until both points exist. Distances under 1000 m are printed raw in metres, e.g.
	 * 850.3 gives 850.3米. Larger ones are divided by 1000 and formatted to two decimals, e.g.
	 * 2345.678 gives 2.35km.
	 */
	public void drawLine() {
		// 避免崩溃
		if ((location_car != null) && (location_person != null)) {
			// 清除所有图形
			graphicsOverlay.removeAll();
			// 创建Geometry对象
			Geometry geometry = new Geometry();
			// 设置坐标
			GeoPoint[] points = { location_car, location_person };
			geometry.setPolyLine(points);
			// 设置样式
			Symbol symbol = new Symbol();
			Symbol.Color color = symbol.new Color();
			color.red = 0;
			color.green = 160;
			color.blue = 170;
			color.alpha = 255;
			symbol.setLineSymbol(color, 5);
			// 生成一个Graphic对象
			Graphic graphic = new Graphic(geometry, symbol);
			// 添加到图层
			graphicsOverlay.setData(graphic);
			double distance = DistanceUtil.getDistance(points[0], points[1]);
			String distanceS = "";
			if (distance < 1000) {
				distanceS = distance + "米";
			} else {
				distance = distance / 1000;
				distanceS = String.format("%.2f", distance) + "km";
			}
			mTvDistance.setText("相距" + distanceS);
		}
	}

	/**
	 * Needs both points non-null, which the locate button checks. Builds the bounding box of the
	 * two points in microdegrees, zooms to fit it and centers on its midpoint. For example, phone
	 * (30000000, 120000000) and car (31000000, 119000000) give the center (30500000, 119500000).
	 */
	private void showAllPoint() {
		int minX = location_person.getLatitudeE6();
		int maxX = location_person.getLatitudeE6();
		int minY = location_person.getLongitudeE6();
		int maxY = location_person.getLongitudeE6();
		if (location_car.getLatitudeE6() > maxX) {
			maxX = location_car.getLatitudeE6();
		}
		if (location_car.getLatitudeE6() < minX) {
			minX = location_car.getLatitudeE6();
		}
		if (location_car.getLongitudeE6() > maxY) {
			maxY = location_car.getLongitudeE6();
		}
		if (location_car.getLongitudeE6() < minY) {
			minY = location_car.getLongitudeE6();
		}
		GeoPoint bMinGeoPoint = new GeoPoint(minX, minY);
		GeoPoint bMaxGeoPoint = new GeoPoint(maxX, maxY);
		mMapController.setZoom(mMapView.getZoomToBound(bMinGeoPoint, bMaxGeoPoint));
		mMapController.setCenter(new GeoPoint(((minX + maxX) / 2),
				((minY + maxY) / 2)));
	}

	/**
	 * Confirm kills the whole process by its pid instead of finishing this screen; cancel only
	 * dismisses.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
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

	/**
	 * 手动触发一次定位请求
	 */
	public void requestLocClick() {
		// Asks for one extra fix outside the 10 s schedule; the result arrives through
		// MyLocationListenner.
		isFirstLoc = true;
		mLocClient.requestLocation();
		Toast.makeText(mContext, "正在定位……", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.destroy();
	}

	@Override
	public void onPause() {
		// start is cleared first so that location callbacks stop redrawing; the interrupt makes
		// the poller's sleep throw InterruptedException, which ends its loop.
		start = false;
		if (getThread != null)
			getThread.interrupt();
		// MapView生命周期
		mMapView.onPause();
		if (mLocClient != null)
			mLocClient.stop();
		super.onPause();
	}

	@Override
	public void onResume() {
		start = true;
		// The loop sleeps for the AppData interval in seconds (e.g. 10 gives 10000 ms) and then
		// posts message 0, so GetData runs on the handler's thread instead of this worker; the
		// first request is made directly below without waiting.
		getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Thread.sleep(AppData.GetInstance(mContext)
								.getInterval() * 1000);
						mhandler.sendEmptyMessage(0);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		getThread.start();
		isFirstLoad = true;
		// Each resume switches to car-follow mode and treats the next response as the first one,
		// so that response zooms to 15.
		location_type = 3;
		button_location.setImageResource(R.drawable.location_car);
		GetData();
		// MapView生命周期
		mMapView.onResume();
		if (mLocClient != null)
			mLocClient.start();
		super.onResume();
	}

	/**
	 * Each valid fix updates the own-location overlay and location_person; in phone-follow mode
	 * the map re-centers on it, and while started the car-to-phone line is redrawn.
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A failed fix carries the SDK's placeholder coordinates (4.9E-324) and is ignored.
			if (location == null || location.getLatitude() == Double.MIN_VALUE)
				return;
			locData.latitude = location.getLatitude();
			locData.longitude = location.getLongitude();
			locData.accuracy = location.getRadius();
			locData.direction = location.getDerect();
			myLocationOverlay.setData(locData);
			location_person = new GeoPoint((int) (location.getLatitude() * 1e6),
					(int) (location.getLongitude() * 1e6));

			if (location_type == 2) {
				mMapController.setCenter(location_person);
			}
			isFirstLoc = false;
			if (start) {
				drawLine();
				mMapView.refresh();
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
			if (poiLocation == null) {
				return;
			}
		}
	}

	/**
	 * Runs each poll request on the thread this handler was created on; exceptions from a request
	 * are printed and polling continues.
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

	/**
	 * Requests GetDeviceTracking for the logged-in user and the one selected device; the reply
	 * comes back to onWebServiceReceive through the listener registered here.
	 */
	private void GetData() {
		WebService api = new WebService(mContext, 0, isFirstLoad,
				"GetDeviceTracking");
		HashMap<String, Object> params = new HashMap<>();
		params.put("userId", AppData.GetInstance(mContext).getUserId());
		params.put("loginId", AppData.GetInstance(mContext).getLoginId());
		params.put("selectedDevice", String.valueOf(deviceId));
		api.addWebServiceListener(this);
		api.SyncGet(params);
	}

	@Override
	public void onWebServiceReceive(String method, int tag, String content) {
		// Returns at once when the fragment is not added, leaving all state untouched.
		if (!isAdded()) {
			return;
		}
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			JSONObject jsonObj = new JSONObject(content);
			// Result 1 refreshes the car; 1001 shows the message and finishes the host with result
			// code 1001; any other value only shows the message.
			int resultAPI = jsonObj.getInt("Result");
			if (resultAPI == 1) {
				JSONArray jsonArr = jsonObj.getJSONArray("List");
				for (int i = 0; i < listOverlay.size(); i++) {
					mMapView.removeView(listOverlay.get(i));
				}
				listOverlay.clear();
				deviceState = jsonArr.getJSONObject(0);
				// An empty latitude or longitude returns here after the old marker is removed but
				// before isFirstLoad is cleared, so the next response still counts as the first.
				if (deviceState.getString("StateBLat") == null
						|| deviceState.getString("StateBLat").length() == 0
						|| deviceState.getString("StateBLng") == null
						|| deviceState.getString("StateBLng").length() == 0) {
					return;
				} else {
					location_car = new GeoPoint(
							(int) (deviceState.getDouble("StateBLat") * 1e6),
							(int) (deviceState.getDouble("StateBLng") * 1e6));
					setActivityCarLoc(location_car);
					// Icon state: alarm text longer than one character gives 3; otherwise online
					// with a parking time gives 1, online without one gives 2, and offline gives
					// 0. For example, online with an empty StateParkingTime and an empty
					// StateAlarm gives 2.
					int ViewStatus = 0;
					if (deviceState.getString("StateAlarm") != null
							&& deviceState.getString("StateAlarm").length() > 1) {
						ViewStatus = 3;// 报警
					} else if (deviceState.getString("StateOnline") != null
							&& deviceState.getBoolean("StateOnline")) {
						if (deviceState.getString("StateParkingTime") != null
								&& deviceState.getString("StateParkingTime").length() != 0) {
							ViewStatus = 1;// 停车
						} else {
							ViewStatus = 2;// 在线
						}
					} else {
						ViewStatus = 0;// 离线
					}
					// An empty StateDirection keeps direction 0; direction and state together pick
					// the icon through CaseData.returnIconInt.
					Integer direction = 0;
					if (!deviceState.getString("StateDirection").equals(""))
						direction = deviceState.getInt("StateDirection");
					// 显示车辆图标
					Drawable drawable = mContext.getResources().getDrawable(
							CaseData.returnIconInt(direction, ViewStatus));
					View view = getLayoutInflater().inflate(R.layout.map_item, null);
					// Tapping the marker reaches the default case of onClick, which opens the car
					// popup.
					view.setOnClickListener(this);
					TextView textView = (TextView) view
							.findViewById(R.id.textView_map_item);
					ImageView imageView = (ImageView) view
							.findViewById(R.id.imageView_map_item);
					imageView.setImageDrawable(drawable);
					// The label falls back to SN when Car is empty; the same label goes to the
					// title bar and to AppData.
					textView.setText(deviceState.getString("Car").length() == 0 ? deviceState
							.getString("SN") : deviceState.getString("Car"));

					mTvTitle.setText(deviceState.getString("Car").length() == 0 ? deviceState
							.getString("SN") : deviceState.getString("Car"));
					AppData.GetInstance(mContext).setTrackCarInfo(deviceState.getString("Car").length() == 0 ? deviceState
							.getString("SN") : deviceState.getString("Car"));

					// Anchors the marker's top-left corner at the car point, shifted 10 dp left
					// and 10 dp up.
					MapView.LayoutParams layoutParam = new MapView.LayoutParams(
							MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
							location_car,
							-dip2px(10), -dip2px(10), MapView.LayoutParams.TOP_LEFT);
					listOverlay.add(view);
					mMapView.addView(view, layoutParam);
					// A refresh re-centers on the car and re-attaches the popup only in car-follow
					// mode, and only the first response also zooms to 15.
					if (location_type == 3) {
						if (popV) {
							mMapView.removeView(mPopupW);
						}
						if (isFirstLoad) {
							mMapController.setZoom(15);
						}
						mMapController.setCenter(location_car);
						popupText.setText(getViewText());
						mTvPopTitle.setText(getTitle());
						textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
						MapView.LayoutParams layoutParam2 = new MapView.LayoutParams(
								MapView.LayoutParams.WRAP_CONTENT,
								MapView.LayoutParams.WRAP_CONTENT, location_car,
								MapView.LayoutParams.BOTTOM_CENTER);
						layoutParam2.y = -dip2px(10);
						mMapView.addView(mPopupW, layoutParam2);
						popV = true;
					}
				}
				// Runs for every successful response and uses the phone's latest fix if one
				// exists.
				drawLine();
				mMapView.refresh();
			} else if (resultAPI == 1001) {
				Toast.makeText(mContext, jsonObj.getString("Message"),
						Toast.LENGTH_SHORT).show();
				if (getActivity() != null) {
					getActivity().setResult(1001);
					getActivity().finish();
				}
			} else {
				Toast.makeText(mContext, jsonObj.getString("Message"),
						Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Cleared after any response that gets this far, including error results, so later polls
		// keep the user's current zoom.
		isFirstLoad = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_right:
			isFirstLoad = true;
			GetData();
			break;
		case R.id.iv_back:
			getActivity().finish();
			break;
		case R.id.pop_close:
			if (popV) {
				mMapView.removeView(mPopupW);
				popV = false;
				location_type = 0;
				button_location.setImageResource(R.drawable.location_normal);
			}
			break;
		case R.id.monitor_map_2d:
			mMapView.setSatellite(false);
			mIvMap2d.setSelected(true);
			mIvMapSlite.setSelected(false);
			return;
		case R.id.monitor_map_slite:
			mMapView.setSatellite(true);
			mIvMap2d.setSelected(false);
			mIvMapSlite.setSelected(true);
			return;

		default:
			break;
		}
		// Needs deviceState from an earlier response; without one nothing follows. If a coordinate
		// key is missing, the JSONException leaves location_type at 3 with no popup added.
		if (deviceState == null) {
			return;
		}
		try {
			location_type = 3;
			button_location.setImageResource(R.drawable.location_car);
			location_car = new GeoPoint(
					(int) (deviceState.getDouble("StateBLat") * 1e6),
					(int) (deviceState.getDouble("StateBLng") * 1e6));
			setActivityCarLoc(location_car);
			popupText.setText(getViewText());
			mTvPopTitle.setText(getTitle());
			if (popV) {
				mMapView.removeView(mPopupW);
			}
			MapView.LayoutParams layoutParam = new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
					location_car, MapView.LayoutParams.BOTTOM_CENTER);
			layoutParam.y = -dip2px(10);
			mMapView.addView(mPopupW, layoutParam);
			popV = true;
			mMapController.setCenter(location_car);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the popup title from deviceState: Car, followed by owner and model in brackets when
	 * present, e.g. Car A123 with an empty owner and model M gives A123[M]. With an empty Car only
	 * SN is used, and a missing key keeps whatever was built so far.
	 */
	private String getTitle() {
		String title = "";
		try {
			if (deviceState.getString("Car").length() > 0) {
				title += deviceState.getString("Car");
				if (deviceState.getString("CarOwner").length() > 0
						&& deviceState.getString("CarModel").length() > 0) {
					title += "[" + deviceState.getString("CarOwner") + ","
							+ deviceState.getString("CarModel") + "]";
				} else if (deviceState.getString("CarOwner").length() > 0) {
					title += "[" + deviceState.getString("CarOwner") + "]";
				} else if (deviceState.getString("CarModel").length() > 0) {
					title += "[" + deviceState.getString("CarModel") + "]";
				}
			} else {
				title += deviceState.getString("SN");
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return title;
	}

	private TextView mTvPopAlarm;

	/**
	 * Builds the popup body line by line. When StateSpeed is exactly "0", the ACC-on marker in
	 * StateCarStatus becomes a started-idle label, and otherwise a started-driving label; ACC-off
	 * becomes an engine-off label. A missing key ends the text at the lines already added.
	 */
	private String getViewText() {
		String popText = "";
		try {
			popText = "最后定位:" + deviceState.getString("StateTime") + "\n";
			String carStatus = deviceState.getString("StateCarStatus");
			if (carStatus.indexOf("ACC开") != -1) {
				if ("0".equals(deviceState.getString("StateSpeed"))) {
					carStatus = carStatus.replace("ACC开", "启动怠慢");
				} else {
					carStatus = carStatus.replace("ACC开", "启动行驶");
				}
			} else if (carStatus.indexOf("ACC关") != -1) {
				carStatus = carStatus.replace("ACC关", "熄火");
			}
			popText += "车辆状态:" + carStatus + "\n";
			popText += "设备状态:" + deviceState.getString("StateStatus") + "  速度:"
					+ deviceState.getString("StateSpeed") + "km/h\n";
			popText += "更新时间:" + deviceState.getString("StateUpdateTime");
			if (deviceState.getString("StateAddress") != null) {
				popText += "\n";
				popText += "当前地址:" + deviceState.getString("StateAddress");
			}
			if (deviceState.getString("State010Time") != null) {
				popText += "\n";
				popText += "回传间隔: " + deviceState.getString("State010Time") + "秒";
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return popText;
	}

	/**
	 * Converts dp to pixels, rounding to nearest; e.g. 10 dp at density 2.0 gives 10*2+0.5=20.5,
	 * truncated to 20, and at density 1.5 it gives 15.5 and then 15.
	 */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Inverse of dip2px, e.g. 20 px at density 2.0 gives 10+0.5=10.5, truncated to 10.
	 */
	public int px2dip(float pxValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	private boolean isInstallByread(String packageName) {
		return new File("/data/data/" + packageName).exists();
	}

	/**
	 * Request codes matched in onRequestPermissionsResult: the base permissions gate initNavi, and
	 * the complete set gates routeplanToNavi.
	 */
	private static final int authBaseRequestCode = 1;
	private static final int authComRequestCode = 2;

	private static final String[] authComArr = { Manifest.permission.READ_PHONE_STATE };

	private static final String[] authBaseArr = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION };

	/**
	 * Returns false only when external storage is not mounted or mkdir throws; the folder becomes
	 * the working directory handed to the navigation SDK's init.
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
	 * True only if every permission in authBaseArr is granted; the check stops at the first
	 * missing one.
	 */
	private boolean hasBasePhoneAuth() {
		PackageManager pm = mContext.getPackageManager();
		for (String auth : authBaseArr) {
			if (pm.checkPermission(auth, mContext.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	private boolean hasCompletePhoneAuth() {
		PackageManager pm = mContext.getPackageManager();
		for (String auth : authComArr) {
			if (pm.checkPermission(auth, mContext.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 内部TTS播报状态回传handler
	 */
	private Handler ttsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int type = msg.what;
			switch (type) {
			default:
				break;
			}
		}
	};

	/**
	 * On Android M and later, missing base permissions trigger a request and a return, and
	 * onRequestPermissionsResult calls this again once all are granted. On success the SDK sets
	 * hasInitSuccess and applies initSetting.
	 */
	private void initNavi() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!hasBasePhoneAuth()) {
				this.requestPermissions(authBaseArr, authBaseRequestCode);
				return;
			}
		}
		BaiduNaviManager.getInstance().init(getActivity(), mSDCardPath,
				APP_FOLDER_NAME, new BaiduNaviManager.NaviInitListener() {
					@Override
					public void onAuthResult(int status, String msg) {
						if (0 == status) {
							authinfo = "key校验成功!";
						} else {
							authinfo = "key校验失败, " + msg;
						}
					}

					@Override
					public void initSuccess() {
						hasInitSuccess = true;
						initSetting();
					}

					@Override
					public void initStart() {
					}

					@Override
					public void initFailed() {
					}

				}, null, ttsHandler, ttsPlayStateListener);

	}

	/**
	 * Null when external storage is not mounted, which makes initDirs fail.
	 */
	private String getSdcardDir() {
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

	/**
	 * Coordinate type from the last routeplanToNavi call, reused when the permission result
	 * re-enters it.
	 */
	private BNRoutePlanNode.CoordinateType mCoordinateType = null;

	/**
	 * Hands every navigation event to the shared BNEventHandler.
	 */
	BaiduNaviManager.NavEventListener eventListerner = new BaiduNaviManager.NavEventListener() {
		@Override
		public void onCommonEventCall(int what, int arg1, int arg2, Bundle bundle) {
			BNEventHandler.getInstance().handleNaviEvent(what, arg1, arg2, bundle);
		}
	};

	private BNOuterTTSPlayerCallback mTTSCallback = new BNOuterTTSPlayerCallback() {
		@Override
		public void stopTTS() {
			Log.e("test_TTS", "stopTTS");
		}

		@Override
		public void resumeTTS() {
			Log.e("test_TTS", "resumeTTS");
		}

		@Override
		public void releaseTTSPlayer() {
			Log.e("test_TTS", "releaseTTSPlayer");
		}

		@Override
		public int playTTSText(String speech, int bPreempt) {
			Log.e("test_TTS", "playTTSText_" + speech + "_" + bPreempt);
			return 1;
		}

		@Override
		public void phoneHangUp() {
			Log.e("test_TTS", "phoneHangUp");
		}

		@Override
		public void phoneCalling() {
			Log.e("test_TTS", "phoneCalling");
		}

		@Override
		public void pauseTTS() {
			Log.e("test_TTS", "pauseTTS");
		}

		@Override
		public void initTTSPlayer() {
			Log.e("test_TTS", "initTTSPlayer");
		}

		@Override
		public int getTTSState() {
			Log.e("test_TTS", "getTTSState");
			return 1;
		}
	};

	/**
	 * Plans a route through the two nodes and launches the navigator; an uninitialised SDK only
	 * produces a toast. On Android M and later, a missing READ_PHONE_STATE is requested once and
	 * the method returns, and the result callback re-enters with null nodes, which skips the
	 * launch.
	 */
	private void routeplanToNavi(BNRoutePlanNode.CoordinateType coType,
			BNRoutePlanNode startNodeTemp, BNRoutePlanNode endNodeTemp) {
		mCoordinateType = coType;
		if (!hasInitSuccess) {
			Toast.makeText(mContext, "还未初始化!", Toast.LENGTH_SHORT).show();
		}
		// 权限申请
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// 保证导航功能完备
			if (!hasCompletePhoneAuth()) {
				if (!hasRequestComAuth) {
					hasRequestComAuth = true;
					this.requestPermissions(authComArr, authComRequestCode);
					return;
				} else {
					Toast.makeText(mContext, "没有完备的权限!", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
		switch (coType) {
		case GCJ02: {
			new BNRoutePlanNode(116.30142, 40.05087, "百度大厦", null, coType);
			new BNRoutePlanNode(116.39750, 39.90882, "北京天安门", null, coType);
			break;
		}
		case WGS84: {
			new BNRoutePlanNode(116.300821, 40.050969, "百度大厦", null, coType);
			new BNRoutePlanNode(116.397491, 39.908749, "北京天安门", null, coType);
			break;
		}
		case BD09_MC: {
			new BNRoutePlanNode(12947471, 4846474, "百度大厦", null, coType);
			new BNRoutePlanNode(12958160, 4825947, "北京天安门", null, coType);
			break;
		}
		case BD09LL: {
			new BNRoutePlanNode(116.30784537597782, 40.057009624099436,
					"百度大厦", null, coType);
			new BNRoutePlanNode(116.40386525193937, 39.915160800132085,
					"北京天安门", null, coType);
			break;
		}
		default:
			break;
		}

		if (startNodeTemp != null && endNodeTemp != null) {
			List<BNRoutePlanNode> list = new ArrayList<BNRoutePlanNode>();
			list.add(startNodeTemp);
			list.add(endNodeTemp);
			// The planned route keeps its start node in the listener for the guide screen.
			BaiduNaviManager.getInstance().launchNavigator(getActivity(), list,
					1, true, new DemoRoutePlanListener(startNodeTemp), eventListerner);
		}
	}

	/**
	 * Passes the start node to the guide activity, together with the device id, the last
	 * destination and a ComeFrom value of 2.
	 */
	public class DemoRoutePlanListener implements BaiduNaviManager.RoutePlanListener {

		private BNRoutePlanNode mBNRoutePlanNode = null;

		public DemoRoutePlanListener(BNRoutePlanNode node) {
			mBNRoutePlanNode = node;
		}

		@Override
		public void onJumpToNavigator() {
			Intent intent = new Intent(mContext, BNDemoGuideActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable(ROUTE_PLAN_NODE,
					mBNRoutePlanNode);
			intent.putExtras(bundle);
			intent.putExtra("DeviceId", deviceId);
			intent.putExtra("OldEndX", OldEndX);
			intent.putExtra("OldEndY", OldEndY);
			intent.putExtra("ComeFrom", 2);
			startActivity(intent);
		}

		@Override
		public void onRoutePlanFailed() {
			Toast.makeText(mContext, "算路失败", Toast.LENGTH_SHORT).show();
		}
	}

	String authinfo = null;

	/*
	 * 设置通用设置
	 */
	private void initSetting() {
		// 显示全程路况条
		BNaviSettingManager
				.setShowTotalRoadConditionBar(1);
		// 设置导航播报模式
		BNaviSettingManager
				.setVoiceMode(1);
		// 是否开启路况
		BNaviSettingManager
				.setRealRoadCondition(1);
		// 到达后自动退出导航
		BNaviSettingManager.setIsAutoQuitWhenArrived(true);
		Bundle bundle = new Bundle();
		bundle.putString("tts_app_id", "YOUR_TTS_APP_ID");
		BNaviSettingManager.setNaviSdkParam(bundle);
	}

	/**
	 * TTS播报状态监听
	 */
	private BaiduNaviManager.TTSPlayStateListener ttsPlayStateListener = new BaiduNaviManager.TTSPlayStateListener() {
		@Override
		public void playEnd() {
		}

		@Override
		public void playStart() {
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Base result: any denial shows a toast and leaves navigation uninitialised, and full
		// grant retries initNavi. Complete result: route planning re-enters with the saved type
		// whatever was granted.
		if (requestCode == authBaseRequestCode) {
			for (int ret : grantResults) {
				if (ret == PackageManager.PERMISSION_GRANTED) {
					continue;
				} else {
					Toast.makeText(mContext, "缺少导航基本的权限!",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
			initNavi();
		} else if (requestCode == authComRequestCode) {
			for (int ret : grantResults) {
			}
			routeplanToNavi(mCoordinateType, null, null);
		}

	}

	@Override
	public void handMessage(Message msg) {
	}

	public void delayTest() {
	}

	public static final String ROUTE_PLAN_NODE = "routePlanNode";
	public static final String SHOW_CUSTOM_ITEM = "showCustomItem";
	public static final String RESET_END_NODE = "resetEndNode";
	public static final String VOID_MODE = "voidMode";

	/**
	 * Routes from the phone to the car. The destination label is Car, else SN, else a default
	 * name, and without a phone fix the start is a fixed default point. Microdegrees become
	 * degrees, e.g. 39908749 becomes 39.908749, and each node takes longitude first. location_car
	 * must be non-null here.
	 */
	private void navi() {
		try {
			String name = "目标车辆";
			try {
				if (deviceState.getString("Car").length() > 0) {
					name = deviceState.getString("Car");
				} else {
					name = deviceState.getString("SN");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			BNRoutePlanNode startNode = null;
			if (location_person == null) {
				startNode = new BNRoutePlanNode(116.300821, 40.050969, "百度大厦", null,
						BNRoutePlanNode.CoordinateType.BD09LL);
			} else {
				double SX = location_person.getLatitudeE6() / 1E6;
				double SY = location_person.getLongitudeE6() / 1E6;
				startNode = new BNRoutePlanNode(SY, SX, "我的位置", null,
						BNRoutePlanNode.CoordinateType.BD09LL);
			}
			double EX = location_car.getLatitudeE6() / 1E6;
			double EY = location_car.getLongitudeE6() / 1E6;
			BNRoutePlanNode endNode = null;
			// Stored before planning so that onJumpToNavigator can pass them to the guide
			// activity.
			OldEndX = EX;
			OldEndY = EY;
			endNode = new BNRoutePlanNode(EY, EX, name, null,
					BNRoutePlanNode.CoordinateType.BD09LL);
			if (startNode != null && endNode != null) {
				List<BNRoutePlanNode> list = new ArrayList<BNRoutePlanNode>();
				list.add(startNode);
				list.add(endNode);
				// Nothing launches until the navigation SDK reports itself initialised.
				if (BaiduNaviManager.isNaviInited()) {
					Toast.makeText(mContext, "即将启动导航", Toast.LENGTH_SHORT).show();
					routeplanToNavi(BNRoutePlanNode.CoordinateType.BD09LL, startNode, endNode);
				}
			}
			if (isInstallByread("com.baidu.BaiduMap")) {
				// 已安装
			} else {
				Log.e("GasStation", "没有安装百度地图客户端");
			}
		} catch (ArithmeticException e) {
			e.printStackTrace();
		}
	}
}
