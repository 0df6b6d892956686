/*
 * Shows one tracked device and the phone's own position on a Baidu map, joins the two with a line,
 * and can hand both points to the Baidu Maps app for driving directions. onResume starts a
 * background thread that posts to mhandler after every configured interval. Each tick calls
 * GetData, whose web service reply arrives in onWebServiceReceive and redraws the device marker,
 * the info popup and the connecting line. The Baidu location client feeds MyLocationListenner
 * every 10 seconds, which updates location_person and redraws the line while start is true. The
 * fields location_type, popV, location_car and location_person are shared by the button handlers,
 * the map status listener and both data callbacks, and they decide what the map keeps centred.
 */
package com.fw.gps.by.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.MyApplication;
import com.fw.gps.util.WebService;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity also receives the web service replies and handles clicks on the device marker views
 * it inflates.
 */
public class DeviceTrackingNav extends Activity implements  WebService.WebServiceListener,OnClickListener {
	private MapView mMapView = null;
	private MapController mMapController = null;
	private Button button_location;
	private TextView textView_Title;
	/**
	 * Read from the "DeviceId" intent extra, 0 when absent; sent as selectedDevice and compared
	 * against the reply's DeviceId when switching to device tracking.
	 */
	private int deviceId;
	//百度定位数据
	LocationClient mLocClient ;
	/**
	 * A single LocationData instance, overwritten in place by the location listener and then set
	 * on the overlay again.
	 */
	LocationData locData = null;
	public MyLocationListenner myListener = new MyLocationListenner();//自定义百度定位监听器
	locationOverlay myLocationOverlay = null;//自定义百度图标覆盖物
	private GraphicsOverlay graphicsOverlay;  //画线
	
	//记录是否首次加载数据，控制摄像和放大
	boolean isFirstLoad = true;
	boolean isFirstLoc = true; //是否首次定位
	private Thread getThread = null; //刷新线程
	/**
	 * Holds the first List entry of the last successful reply; it stays null until one arrives,
	 * which is why the location button's device step checks it.
	 */
	private JSONObject deviceState; //目标设备数据对象
	/**
	 * True while mPopupW is attached to the map; every path that adds or removes the popup checks
	 * it first, so the view is never added twice.
	 */
	private boolean popV = false;
	private View mPopupW = null;
	private TextView popupText = null;
	/**
	 * Marker views added for the last reply; they are taken off the map at the start of the next
	 * successful reply.
	 */
	private List<View> listOverlay;
    
	/**
	 * Coordinates in microdegrees, built from StateBLat/StateBLng times 1E6 and truncated, e.g.
	 * 30.1234567 becomes 30123456.
	 */
	private GeoPoint location_car;
	private GeoPoint location_person;
	private int  location_type = 0; //0=自动选择，1=全部，2=自己，3=设备
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        listOverlay = new LinkedList<View>();
        deviceId = this.getIntent().getIntExtra("DeviceId", 0);
        /*
         *使用地图sdk前需先初始化BMapManager.
         *BMapManager是全局的，可为多个MapView共用，它需要地图模块创建前创建，
         *并在地图地图模块销毁后销毁，只要还有地图模块在使用，BMapManager就不应该销毁
         */
        MyApplication app = MyApplication.getInstance();
        // The BMapManager lives on the application object, so it is created and initialised once
        // and shared; it must exist before setContentView inflates the MapView.
        if (app.mBMapManager == null) {
            app.mBMapManager = new BMapManager(this);
            /**
			 * 如果BMapManager没有初始化则初始化BMapManager
             */
            app.mBMapManager.init(new MyApplication.MyGeneralListener());
        }
		setContentView(R.layout.devicetrackingnav);
       
		
        mMapView = (MapView)findViewById(R.id.bmapsView);
        //获取地图控制器
        mMapController = mMapView.getController();
        //设置地图是否响应点击事件  .
        mMapView.getController().enableClick(true);
        //关闭内置缩放控件
        mMapView.setBuiltInZoomControls(false);
        //显示比例尺
        mMapView.showScaleControl(true);
        //设置缩放级别
        mMapController.setZoom(5);
        // Starting view until a device position arrives: zoom 5, centred on E6 values
        // 35915000/112403500, that is 35.915 and 112.4035 degrees.
        mMapController.setCenter(new GeoPoint(35915000,112403500));
        // This overlay holds only the line between device and phone; drawLine replaces its
        // contents.
        graphicsOverlay = new GraphicsOverlay(mMapView);
		mMapView.getOverlays().add(graphicsOverlay);
		//百度定位
		mLocClient = new LocationClient(getApplicationContext());
        mLocClient.registerLocationListener( myListener );
        locData = new LocationData();
        LocationClientOption option = new LocationClientOption();
        
		option.setOpenGps(true);

		// Fixes are asked for in bd09ll latitude/longitude, so the phone's own point can be drawn
		// on the same map as the device.
		option.setCoorType("bd09ll");

		option.setScanSpan(10000); //设置发起定位请求的间隔时间为10000ms
		mLocClient.setLocOption(option);

		myLocationOverlay = new locationOverlay(mMapView);
		myLocationOverlay.setData(locData);
		mMapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableCompass();

		mPopupW = getLayoutInflater().inflate(R.layout.pop_view, null);
		// Tapping the popup closes it and returns to automatic mode (location_type 0), resetting
		// the locate button icon, so the map stops recentring.
		mPopupW.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					if(popV){
						mMapView.removeView(mPopupW);
						popV = false;
						location_type = 0;
						button_location.setBackgroundResource(R.drawable.location_normal);
					}
				}
		});
		popupText = (TextView)mPopupW.findViewById(R.id.textcache);
		mPopupW.findViewById(R.id.button_info).setVisibility(View.GONE);
		mPopupW.findViewById(R.id.button_navi).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					//调用百度地图客户端导航
					String title="目标车辆";
					try {
						// The destination name falls back to SN when Car is empty; if either
						// lookup throws, the default title is kept.
						title = deviceState.getString("Car").length() > 0 ? deviceState.getString("Car") : deviceState.getString("SN");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The own position comes only from MyLocationListenner, so navigation is
					// refused until the first fix has arrived.
					if(location_person==null){
						Toast.makeText(DeviceTrackingNav.this, "暂未定位到自己的位置，请稍后再试", 3000).show();
						return;
					}
					//启动百度地图
					StringBuilder builder = new StringBuilder();
					builder.append("intent://map/direction?");
					// Microdegrees are turned back into degrees, e.g. a latitude of 39915000 gives
					// 39.915 in the "latlng:lat,lng" form.
					builder.append("origin=latlng:"+ ((double)location_person.getLatitudeE6()/1000000)+","+((double)location_person.getLongitudeE6()/1000000)+"|name:我的位置");
					builder.append("&destination=latlng:"+((double)location_car.getLatitudeE6()/1000000)+","+((double)location_car.getLongitudeE6()/1000000)+"|name:"+Uri.encode(title));
					builder.append("&mode=driving&src=Fw|GPS#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
					Log.i("Navi",builder.toString());
					// Intent.getIntent parses the intent: URI (scheme bdapp, package
					// com.baidu.BaiduMap); a malformed string ends in the URISyntaxException catch
					// below.
					Intent intent = Intent.getIntent(builder.toString());
					// Installation is judged by isInstallByread; when it returns false the attempt
					// is only logged and the user sees nothing.
					if(isInstallByread("com.baidu.BaiduMap")){
						startActivity(intent);
					}
					else{
						Log.e("GasStation", "没有安装百度地图客户端");
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		});
        mMapView.refresh();
        findViewById(R.id.button_zoomin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// After each step, the button is disabled at the zoom limit and the opposite
				// button re-enabled, so both buttons follow the current level.
				mMapController.setZoom(mMapView.getZoomLevel()+1);
				if(mMapView.getZoomLevel() >= mMapView.getMaxZoomLevel()){
					findViewById(R.id.button_zoomin).setEnabled(false);
				}
				
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});
        findViewById(R.id.button_zoomout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mMapController.setZoom(mMapView.getZoomLevel()-1);
				if(mMapView.getZoomLevel() <= mMapView.getMinZoomLevel()){
					findViewById(R.id.button_zoomout).setEnabled(false);
				}
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});
        button_location = (Button)findViewById(R.id.button_location);
        button_location.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tap advances location_type: 0 to 1 (fit both points) when both positions
				// are known, 0 or 1 to 2 (follow self), 2 to 3 (follow device) when deviceState
				// exists, and any other case back to 0. From 0 without an own fix, the first
				// branch fails and the second goes straight to 2.
				if(location_type==0 && location_car != null && location_person!=null){
					showAllPoint();
					location_type = 1;
					button_location.setBackgroundResource(R.drawable.location_allcar);
					if(popV){
						mMapView.removeView(mPopupW);
					}
					popV = false;
				}else if(location_type<=1){ //自动切换至自己
					// Follow-self is entered even without a fix; the location listener centres the
					// map once location_person arrives.
					if(location_person != null)
						mMapController.setCenter(location_person);
					location_type=2;
					button_location.setBackgroundResource(R.drawable.location_person);
					if(popV){
						mMapView.removeView(mPopupW);
					}
					popV = false;
				}else if(location_type==2 && deviceState != null){
					try {
						location_type=3;
						button_location.setBackgroundResource(R.drawable.location_car);
						// location_car is cleared first, so when the reply's DeviceId differs from
						// deviceId the early return leaves it null; drawLine and the map status
						// listener then skip the device point.
						location_car = null;
						if(deviceState.getInt("DeviceId") != deviceId){
							if(popV){
								mMapView.removeView(mPopupW);
								popV = false;
							}
							Toast.makeText(DeviceTrackingNav.this, "等待上线定位", 3000).show();
							return;
						}
						location_car = new GeoPoint((int)(deviceState.getDouble("StateBLat") * 1E6),(int)( deviceState.getDouble("StateBLng") * 1E6));
						popupText.setText(DeviceTrackingNav.this.getViewText());
						
						if(popV){
							mMapView.removeView(mPopupW);
						}
						MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
								location_car,MapView.LayoutParams.BOTTOM_CENTER);
						// Raises the bubble by 10dp so it sits above the anchor point.
						params.y = -dip2px(10);
						popupText.setBackgroundResource(R.drawable.qipaoline);
						mMapView.addView(mPopupW,params);
						popV = true;
						if(location_car != null)
							mMapController.setCenter(location_car);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{ //恢复自动选择
					location_type=0;
					button_location.setBackgroundResource(R.drawable.location_normal);
					if(popV){
						mMapView.removeView(mPopupW);
					}
					popV = false;
				}
			}
		});
      //注册地图移动监听，跟踪模式下保持目标居中
        mMapView.regMapStatusChangeListener(new MKMapStatusChangeListener(){
			@Override
			public void onMapStatusChange(MKMapStatus status) {
				// In either follow mode, any pan or zoom snaps the centre back to the target. The
				// E6 integers are compared exactly, so setCenter runs only when the centre has
				// actually moved.
				if(location_type == 3 ){ // 跟踪设备
					if(location_car != null && (mMapView.getMapCenter().getLatitudeE6()!= location_car.getLatitudeE6() || mMapView.getMapCenter().getLongitudeE6() != location_car.getLongitudeE6())){//进行纠正
						mMapController.setCenter(location_car);
					}
				}else if(location_type == 2){ //跟踪自己
					if(location_person != null && (mMapView.getMapCenter().getLatitudeE6()!= location_person.getLatitudeE6() || mMapView.getMapCenter().getLongitudeE6() != location_person.getLongitudeE6())){//进行纠正
						mMapController.setCenter(location_person);
					}
				}
			}
        	
        });
        
        //右上角，刷新按钮
        findViewById(R.id.button_refresh).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Forcing isFirstLoad makes the reply zoom to 15 again in device mode and passes
				// the first-load flag to WebService.
				isFirstLoad = true;
				GetData();
			}
		});
        findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
//      设置地图类型
        ((CheckBox)findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// The checkbox is read again rather than using isChecked; both give the same
				// state.
				if(((CheckBox)findViewById(R.id.checkBox_maptype)).isChecked())
					mMapView.setSatellite(true);
				else
					mMapView.setSatellite(false);
			}
		});
    }
    //画线
    public void drawLine() {
    	// Both points are needed; otherwise it returns early and any previously drawn line stays.
    	if(location_car == null || location_person == null)
    		return;
		// Clearing first leaves exactly one segment after each call.
		graphicsOverlay.removeAll();
		Geometry polyline = new Geometry(); // 设置坐标
		GeoPoint[] point1 = { location_car,location_person };
		polyline.setPolyLine(point1);
		// 设置样式
		Symbol polySymbol = new Symbol(); // 设置样式
		Symbol.Color polyColor = polySymbol.new Color();
		// Opaque green, RGB 0/255/51, drawn 5 wide.
		polyColor.red = 0;
		polyColor.green = 255;
		polyColor.blue = 51;
		polyColor.alpha = 255;
		polySymbol.setLineSymbol(polyColor, 5);
		Graphic graphic = new Graphic(polyline,polySymbol);
		graphicsOverlay.setData(graphic);

	}
    //将自己和车辆都显示在同一屏幕内
    private void showAllPoint(){
    	// Builds the bounding box of both points. With person (30000000, 120000000) and car
    	// (30500000, 119000000), min is (30000000, 119000000), max is (30500000, 120000000) and
    	// the centre is (30250000, 119500000). Both points must be non-null, which the only caller
    	// checks.
    	int minLat = location_person.getLatitudeE6();
    	int minLon = location_person.getLongitudeE6();
    	int maxLat = location_person.getLatitudeE6();
    	int maxLon = location_person.getLongitudeE6();

    	maxLat = location_car.getLatitudeE6() > maxLat ? location_car.getLatitudeE6() : maxLat ;
		minLat = location_car.getLatitudeE6() < minLat ? location_car.getLatitudeE6() : minLat ;
		maxLon = location_car.getLongitudeE6() > maxLon ? location_car.getLongitudeE6() : maxLon ;
		minLon = location_car.getLongitudeE6() < minLon ? location_car.getLongitudeE6() : minLon ;
    	GeoPoint pt1 = new GeoPoint(minLat, minLon);
		GeoPoint pt2 = new GeoPoint(maxLat, maxLon);
		// getZoomToBound picks the zoom level that fits the box corners.
		mMapController.setZoom(mMapView.getZoomToBound(pt1, pt2));
		mMapController.setCenter(new GeoPoint((pt1.getLatitudeE6() + pt2.getLatitudeE6()) / 2,
				(pt1.getLongitudeE6() + pt2.getLongitudeE6()) / 2));
    }
    //地位图层
    public class locationOverlay extends MyLocationOverlay{

		public locationOverlay(MapView mapView) {
			super(mapView);
		}
		/**
		 * Returning true consumes taps on the own-location icon without doing anything else.
		 */
		protected boolean dispatchTap(){
			return true;
		}	 	
	}	
    
    
    //定位SDK监听函数
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A failed fix carries the SDK's placeholder coordinates (4.9E-324) and is ignored.
            if (location == null || location.getLatitude() == Double.MIN_VALUE)
                return;
            // The accuracy circle radius comes from the fix, and direction from getDerect.
            locData.latitude = location.getLatitude();
    		locData.longitude = location.getLongitude();
			//如果不显示定位精度圈，将accuracy赋值为0即可
    		locData.accuracy = location.getRadius();
    		locData.direction = location.getDerect();
    		//更新定位数据
			myLocationOverlay.setData(locData);
			// Same E6 truncation as location_car.
			location_person = new GeoPoint((int)(location.getLatitude()*1E6),(int)(location.getLongitude()*1E6));
			if(location_type == 2){//定位自己
				mMapController.setCenter(location_person);
			}	

			isFirstLoc = false;
			// start is true only between onResume and onPause, so the line is not redrawn while
			// the activity is paused.
			if(start){
				drawLine(); //绘制两点的线段
				//更新图层数据执行刷新后生效
				mMapView.refresh();
			}
        }

        /**
         * Nothing is done with POI results beyond the null check.
         */
        public void onReceivePoi(BDLocation poiLocation) {
            if (poiLocation == null){
                return ;
            }
        }
    }
    
    /**
     * Confirming kills the whole process; cancelling only dismisses the dialog.
     */
    protected void dialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
    
    public void requestLocClick(){
   	 	// isFirstLoc is reset before a one-off fix is requested; the listener clears it again when
   	 	// the fix arrives.
   	 	isFirstLoc = true;
        mLocClient.requestLocation();
        Toast.makeText(this, "正在定位……", Toast.LENGTH_SHORT).show();
    }
  //刷屏线程句柄
	private boolean start = false; //活动开关，决定后台线程是否运行
	/**
	 * Created in a field initializer on the main thread, so handleMessage runs on the UI thread
	 * and GetData and all map updates happen there. Exceptions are printed, so one failed tick
	 * does not stop later ones.
	 */
	private Handler mhandler = new Handler()  
    {  
		//定时获取数据，并刷新地图
        @Override  
        public void handleMessage(Message msg)  
        {  
        	try{
	            super.handleMessage(msg);  
	            GetData();
        	}catch(Exception e){e.printStackTrace();}
        }

    };  
    @Override  
    protected void onDestroy(){  
        super.onDestroy();  
        // Only the map view is destroyed here; the shared BMapManager stays on the application
        // object.
        mMapView.destroy();
       
    }  
    @Override  
    protected void onPause(){  
    	// Clearing start and interrupting the thread makes its sleep throw InterruptedException,
    	// which ends the polling loop; the location client is stopped too.
    	start = false;
    	if(getThread != null)
    		getThread.interrupt();
    	mMapView.onPause();
        if(mLocClient!= null)
            mLocClient.stop();
        super.onPause();  
    }  
    @Override  
    protected void onResume(){
    	//初始化数据刷新过程
    	start = true;
		// A new polling thread is made on every resume. Its first post comes one full interval
		// later, with the interval in seconds times 1000 (10 gives 10000 ms), so GetData is also
		// called directly below for an immediate load.
		getThread = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					while(true){
						Thread.sleep(AppData.GetInstance(DeviceTrackingNav.this).getInterval()*1000);
						mhandler.sendEmptyMessage(0);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}});
		getThread.start();
		//定位转圈相关初始化
		isFirstLoad = true;
		// Resuming always enters device-follow mode with isFirstLoad true, so the first reply
		// zooms to 15.
		location_type = 3;
		button_location.setBackgroundResource(R.drawable.location_car);
		GetData();
		mMapView.onResume(); 
		if(mLocClient!= null)
            mLocClient.start();
		super.onResume();  
    }

    private void GetData() {
		// The reply comes back through onWebServiceReceive because this activity registers itself
		// as the listener; the dataId is 0 and the method is "GetDeviceTracking".
		WebService webService = new WebService(DeviceTrackingNav.this, 0, isFirstLoad, "GetDeviceTracking");
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("userId", AppData.GetInstance(DeviceTrackingNav.this).getUserId());
		params.put("loginId", AppData.GetInstance(DeviceTrackingNav.this).getLoginId());
		params.put("selectedDevice", String.valueOf(deviceId));
		webService.addWebServiceListener(DeviceTrackingNav.this);
		webService.SyncGet(params);
	}
    
    /**
     * 在Activity调用的OnSaveInstanceState时，保存MapView的状态信息。
     * 必须调用0地图生命周期函数MapView的onSaveInstanceState(Bundle)
     */
    @Override    
    protected void onSaveInstanceState(Bundle outState) {    
         super.onSaveInstanceState(outState);    
         if (mMapView != null)    
              mMapView.onSaveInstanceState(outState);    
    }

    /**
     *在Activity调用的onRestoreInstanceState时，恢复MapView的状态信息。
	*必须调用地图生命周期函数MapView的onRestoreInstanceState(Bundle)
    */   
	@Override    
   protected void onRestoreInstanceState(Bundle savedInstanceState) {    
          super.onRestoreInstanceState(savedInstanceState);    
         if (mMapView != null)    
               mMapView.onRestoreInstanceState(savedInstanceState);    
   } 
	@Override
	/*
	 * 系统和activity消息沟通
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The switch is on resultCode: 1001 is passed up to the caller and this activity finishes.
		switch(resultCode){
		case 1001: //登陆过期
			setResult(1001);
			finish();
			break;
		}
	}

	@Override
	/**
	 * Web服务返回的方法，监听者模式
	 */
	public void onWebServiceReceive(String methodName, int dataId, String result) {
		try {
			JSONObject jobj = new JSONObject(result);
			// Result 1 redraws the map, 1001 opens Login with FLAG_ACTIVITY_CLEAR_TOP and
			// finishes, and any other value shows the server's Message.
			if( jobj.getInt("Result") == 1){
				JSONArray jarray = jobj.getJSONArray("List");
				
				// Old markers are removed first, so only one device marker is ever on the map.
				for(int i = 0; i < listOverlay.size(); i++){
					mMapView.removeView(listOverlay.get(i));
				}
				listOverlay.clear();
				// Only the first List entry is used; an empty list throws a JSONException that the
				// catch below handles.
				deviceState = jarray.getJSONObject(0);
				if(deviceState.getString("StateBLat") == null || deviceState.getString("StateBLat").length() == 0 || deviceState.getString("StateBLng") == null || deviceState.getString("StateBLng").length() == 0 )
					return;
				location_car = new GeoPoint((int)(deviceState.getDouble("StateBLat") * 1E6),(int)( deviceState.getDouble("StateBLng") * 1E6));
				
				
				//根据状态设置图标
				int status = 0; //离线
				// Status is 3 when StateAlarm has more than one character; otherwise, if online,
				// it is 1 when StateParkingTime is non-empty and 2 when empty; otherwise 0. The
				// icon comes from CaseData by StateDirection and status.
				if(deviceState.getString("StateAlarm") != null && deviceState.getString("StateAlarm").length() > 1)
					status = 3;//报警
				else if(deviceState.getString("StateOnline") != null && deviceState.getBoolean("StateOnline"))
					status = deviceState.getString("StateParkingTime") != null && deviceState.getString("StateParkingTime").length() != 0 ? 1: 2; 
				Drawable icon = getResources().getDrawable(CaseData.returnIconInt(deviceState.getInt("StateDirection"),status));
				
				View item = getLayoutInflater().inflate(R.layout.map_item,null);
				// Marker taps go to this activity's onClick, which switches to device tracking.
				item.setOnClickListener(this);
				
				TextView textView_map_item = (TextView)item.findViewById(R.id.textView_map_item);
				ImageView imageView_map_item = (ImageView)item.findViewById(R.id.imageView_map_item);
				imageView_map_item.setImageDrawable(icon);
				textView_map_item.setText(deviceState.getString("Car").length() == 0 ? deviceState.getString("SN") : deviceState.getString("Car"));
				// The marker is anchored top-left at the device point, shifted 10dp up and left.
				MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
						location_car,-dip2px(10),-dip2px(10),MapView.LayoutParams.TOP_LEFT);
				listOverlay.add(item);
				mMapView.addView(item,params);
				
				// In device-follow mode the map recentres on every tick, zooms to 15 only on the
				// first load, and rebuilds the popup with fresh text.
				if(location_type == 3){ //跟踪设备，添加消息窗
					if(popV){
						mMapView.removeView(mPopupW);
					}
					if(isFirstLoad)
						mMapController.setZoom(15);
					mMapController.setCenter(location_car);
					popupText.setText(DeviceTrackingNav.this.getViewText());
					// The marker label is underlined while the device is tracked.
					textView_map_item.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
					MapView.LayoutParams params2 = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
							location_car,MapView.LayoutParams.BOTTOM_CENTER);
					params2.y = -dip2px(10);
					popupText.setBackgroundResource(R.drawable.qipaoline);
					mMapView.addView(mPopupW,params2);
					popV = true;
				}
				
				
				// Joins the new device position to the last known own position.
				drawLine(); //绘制两点的线段
				//更新图层数据执行刷新后生效
				mMapView.refresh();
			}else if (jobj.getInt("Result") == 1001) {
				Toast.makeText(DeviceTrackingNav.this, jobj.getString("Message"), 3000).show();
				Intent intent = new Intent();
				intent.setClass(DeviceTrackingNav.this, Login.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}else{
				Toast.makeText(DeviceTrackingNav.this, jobj.getString("Message"), 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Cleared after any reply, error results included.
		this.isFirstLoad = false;
	}

	@Override
	//点击设备图标，切换为跟踪该设备
	public void onClick(View view) {
		try {
			location_type = 3;
			button_location.setBackgroundResource(R.drawable.location_car);
			location_car = new GeoPoint((int)(deviceState.getDouble("StateBLat") * 1E6),(int)( deviceState.getDouble("StateBLng") * 1E6));
			popupText.setText(DeviceTrackingNav.this.getViewText());
			if(popV){
				mMapView.removeView(mPopupW);
			}
			MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
					location_car,MapView.LayoutParams.BOTTOM_CENTER);
			params.y = -dip2px(10);
			popupText.setBackgroundResource(R.drawable.qipaoline);
			mMapView.addView(mPopupW,params);
			popV = true;
			mMapController.setCenter(location_car);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 显示的文本信息
	 * @return
	 */
	private String getViewText() {
		// The first line is Car, or SN when Car is empty; owner/model brackets are added only when
		// Car is set, e.g. Car "A1", owner "X", empty model gives "A1[X]".
		String str = "";
		try {
			str = deviceState.getString("Car").length() > 0 ? deviceState.getString("Car") : deviceState.getString("SN");
			if( deviceState.getString("Car").length() > 0){				
				if(deviceState.getString("CarOwner").length() > 0 && deviceState.getString("CarModel").length() > 0 ){
					str+= "["+deviceState.getString("CarOwner")+","+deviceState.getString("CarModel")+"]";
				}else if(deviceState.getString("CarOwner").length() > 0){
					str+= "["+deviceState.getString("CarOwner")+"]";
				}else if(deviceState.getString("CarModel").length() > 0){
					str+= "["+deviceState.getString("CarModel")+"]";
				}				
			}
			str += "\n";
			
			str += "最后定位:" + deviceState.getString("StateTime") + "\n";
			String carStatus = deviceState.getString("StateCarStatus");
			// The ACC-on text is replaced by one of two labels, chosen by whether StateSpeed is
			// exactly the string "0"; ACC-off gets a third label.
			if(carStatus.indexOf("ACC开") != -1)
			{
				if("0".equals(deviceState.getString("StateSpeed"))){
					carStatus = carStatus.replace("ACC开", "启动怠慢");
				}else{
					carStatus = carStatus.replace("ACC开", "启动行驶");
				}					
			}
			else if(carStatus.indexOf("ACC关") != -1)
				carStatus = carStatus.replace("ACC关", "熄火");
			str += "车辆状态:" + carStatus + "\n";
			str += "设备状态:" + deviceState.getString("StateStatus") + "  速度:" + deviceState.getString("StateSpeed") + "km/h"+ "\n";
			str += "更新时间:" + deviceState.getString("StateUpdateTime");
			if(deviceState.getString("StateAddress") != null){
				str += "\n";
				str += "当前地址:" + deviceState.getString("StateAddress");
			}
			if(deviceState.getString("State010Time") != null){
				str += "\n";
				str += "回传间隔: " + deviceState.getString("State010Time") + "秒";
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return str;
	
	}
	//根据手机的分辨率从 dp 的单位 转成为 px(像素)
	public int dip2px(float dpValue) {
	    final float scale = getResources().getDisplayMetrics().density;
	    // Adds 0.5 to round: at density 1.5, 10dp gives 15.5, truncated to 15px.
	    return (int) (dpValue * scale + 0.5f);
	}

	//根据手机的分辨率从 px(像素) 的单位 转成为 dp
	public int px2dip(float pxValue) {
	    final float scale = getResources().getDisplayMetrics().density;
	    // Rounds the same way: at density 1.5, 15px gives 10.5, truncated to 10dp.
	    return (int) (pxValue / scale + 0.5f);
	}
	/*
	 * 判断指定包名是否安装
	 * @params packageName 指定包名
	 * */
	private boolean isInstallByread(String packageName ){  
		// True when the package's directory under /data/data exists.
		return new File("/data/data/"+packageName).exists();  
	}
}
