/*
 * Shows one tracked device on a map next to the phone's own position, polls a web service for the
 * device's state, and can start turn-by-turn navigation from the phone to the device. onResume
 * starts a thread that wakes every configured interval and posts to mhandler, which calls GetData.
 * The reply arrives in onWebServiceReceive, which rebuilds the car marker, stores deviceState and
 * location_car, and may open the info popup. The location listener keeps location_person current,
 * and drawLine and showAllPoint use both points. location_type and popV are shared by the locate
 * button, the map-status listener, the marker tap and the reply handler. Navigation runs initDirs,
 * then initNavi (which may ask for permissions), then routeplanToNavi, which may pass through
 * onRequestPermissionsResult before the guide screen opens.
 */
package com.fw.gps.by.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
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
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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
import com.baidu.mapapi.map.MapView.LayoutParams;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.navisdk.adapter.BNOuterLogUtil;
import com.baidu.navisdk.adapter.BNOuterTTSPlayerCallback;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BNaviSettingManager;
import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.chezaixian.R;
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

/**
 * GPS监控
 */
@TargetApi(Build.VERSION_CODES.M)
public class DeviceTracking extends Activity implements WebService.WebServiceListener, View.OnClickListener
{
    /**
     * Static list of live instances: onCreate adds each one and onDestroy removes it. Because it
     * is static, an activity stays referenced until onDestroy runs. onJumpToNavigator scans it by
     * class name so that it does not open a guide screen while one is listed.
     */
    public static List<Activity> activityList = new LinkedList<Activity>();
    /**
     * Saved when the popup's navigate button is pressed and handed to the guide screen as the
     * "OldEndX" and "OldEndY" extras.
     */
    private double OldEndX;//记录跳转页面前导航的终点x坐标
    private double OldEndY;//记录跳转页面前导航的终点y坐标

    // 定位相关
    LocationClient mLocClient;

    private Button button_location;
    /**
     * Read from the "DeviceId" extra, defaulting to 0. It is sent as selectedDevice in every
     * request, and the locate button compares it with the DeviceId in the reply.
     */
    private int deviceId;
    private MapView mMapView = null;
    private MapController mMapController = null;
    // 定位图层
    locationOverlay myLocationOverlay = null;

    /**
     * First element of the "List" array from the last successful reply, or null before any reply.
     * getViewText, the marker tap and the navigate button read it without a null check. A marker,
     * and so a tap, only exists after a reply has set it.
     */
    private JSONObject deviceState;
    /**
     * Marker views that the last reply added to the map. Each successful reply removes and clears
     * them before adding its own, so at most one car marker is shown.
     */
    private List<View> listOverlay;
    /**
     * The device position in microdegrees (degrees × 1E6). It is set by the reply handler, the
     * marker tap and the locate button. The locate button first sets it to null, so a mismatching
     * device leaves it empty.
     */
    private GeoPoint location_car;
    LocationData locData = null;
    public MyLocationListenner myListener = new MyLocationListenner();
    // 是否首次定位
    boolean isFirstLoad = true;
    boolean isFirstLoc = true;
    /**
     * Polling thread. Each onResume creates a new one and onPause interrupts it, which ends its
     * sleep loop.
     */
    private Thread getThread = null;
    /**
     * Phone position in microdegrees from the last valid location result, or null until the first
     * one arrives.
     */
    private GeoPoint location_person;
    /**
     * True while mPopupW is attached to the map view. Every path that attaches the popup first
     * removes it when this is true, so the same view is never added twice.
     */
    private boolean popV = false;
    private View mPopupW = null;// 概览浮动框内的view
    private TextView popupText = null;// 概览浮动框

    /**
     * The locate button moves through the modes 0 → 1 → 2 → 3 → 0 (mode 1 is skipped when either
     * point is missing), and onResume and a marker tap force mode 3.
     */
    private int location_type = 0; // 0:默认,1:显示所有点,2:用户位置,3:车辆位置

    /**
     * Holds only the car-to-person line; drawLine clears it before drawing.
     */
    private GraphicsOverlay graphicsOverlay;

    /**
     * True between onResume and onPause. The location listener redraws the line only while it is
     * set.
     */
    private boolean start = false;

    private EditText StartXText = null;
    private EditText StartYText = null;
    private EditText EndXText = null;
    private EditText EndYText = null;
    private EditText TypeText = null;

    /**
     * Root of external storage as set by initDirs, or null when storage is not mounted. It is
     * passed to the navigation engine as its base path.
     */
    private String mSDCardPath = null;
    /**
     * Request codes that onRequestPermissionsResult uses to tell the base-permission retry
     * (initNavi) apart from the extra-permission retry (routeplanToNavi).
     */
    private static final int authBaseRequestCode = 1;// 基础权限校验
    private static final int authComRequestCode = 2;// 更多权限校验
    /**
     * Checked only before route planning; authBaseArr is checked before the engine is initialised.
     */
    private static final String[] authComArr = {Manifest.permission.READ_PHONE_STATE};
    private static final String[] authBaseArr = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Folder created under the storage root by initDirs and given to the navigation engine
     * together with mSDCardPath.
     */
    private static final String APP_FOLDER_NAME = "BNSDKSimpleDemo";

    private Button mWgsNaviBtn = null;
    /**
     * Set only by the engine's initSuccess callback. When it is false, routeplanToNavi shows a
     * toast but still goes on.
     */
    private boolean hasInitSuccess = false; // 判断是否初始化成功
    /**
     * Makes sure the extra permission is requested at most once per instance; later route plans
     * show a toast and launch anyway.
     */
    private boolean hasRequestComAuth = false; // 是否已申请过更多权限

    private TextView textView_Title;

    /**
     * Builds the map, the location client, the popup and all button handlers. It also starts
     * navigation-engine initialisation when a storage folder can be prepared.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which comes a few lines below.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        listOverlay = new LinkedList<View>();
        Intent intent = getIntent();
        deviceId = intent.getIntExtra("DeviceId", 0);

        MyApplication app = MyApplication.getInstance();
        // The map manager lives on the application object, so it is created once and reused by
        // later screens. It is set up before the layout holding the map view is inflated.
        if (app.mBMapManager == null)
        {
            app.mBMapManager = new BMapManager(this);
            app.mBMapManager.init(new MyApplication.MyGeneralListener());
        }

        activityList.add(this);

        setContentView(R.layout.devicetracking);
        new Handler().postDelayed(new Runnable(){
            public void run() {
                Log.i("crug", Thread.currentThread().getName());
                delayTest();
            }
        }, 500);

        BNOuterLogUtil.setLogSwitcher(true);
        // 初始化导航引擎
        if (initDirs()) {
            initNavi();
        }

        if (null != mWgsNaviBtn) {
            mWgsNaviBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // TypeText is given a non-empty value just before it is tested, so the else
                    // branch runs. Each coordinate field is parsed, and an empty field is first
                    // filled with a default value. X fields hold latitude and Y fields hold
                    // longitude.
                    if (BaiduNaviManager.isNaviInited()) {
                        try {
                            double StartX, StartY, EndX, EndY;
                            BNRoutePlanNode sNode = null;
                            BNRoutePlanNode eNode = null;
                            TypeText.setText("BD09LL");
                            if (TypeText.getText().toString().length() == 0)
                            {
                                // Microdegrees back to degrees: 39908749 / 1E6 = 39.908749.
                                StartX = (double) location_person.getLatitudeE6() / 1E6;
                                StartXText.setText(Double.toString(StartX));
                                StartY = (double) location_person.getLongitudeE6() / 1E6;
                                StartYText.setText(Double.toString(StartY));

                                EndX = (double) location_car.getLatitudeE6() / 1E6;
                                EndXText.setText(Double.toString(EndX));
                                EndY = (double) location_car.getLongitudeE6() / 1E6;
                                EndYText.setText(Double.toString(EndY));

                            } else {
                                if (StartXText.getText().toString().length() != 0) {
                                    StartX = Double.parseDouble(StartXText.getText().toString());

                                } else {
                                    StartXText.setText("40.050969");
                                    StartX = Double.parseDouble(StartXText.getText().toString());
                                }

                                if (StartYText.getText().toString().length() != 0) {
                                    StartY = Double.parseDouble(StartYText.getText().toString());
                                } else {
                                    StartYText.setText("116.300821");
                                    StartY = Double.parseDouble(StartYText.getText().toString());
                                }

                                if (EndXText.getText().toString().length() != 0) {
                                    EndX = Double.parseDouble(EndXText.getText().toString());
                                } else {
                                    EndXText.setText("39.908749");
                                    EndX = Double.parseDouble(EndXText.getText().toString());
                                }

                                if (EndYText.getText().toString().length() != 0) {
                                    EndY = Double.parseDouble(EndYText.getText().toString());
                                } else {
                                    EndYText.setText("116.397491");
                                    EndY = Double.parseDouble(EndYText.getText().toString());
                                }

                            }
                            // 起点终点坐标
                            sNode = new BNRoutePlanNode(StartY, StartX, "我的位置", null, BNRoutePlanNode.CoordinateType.BD09LL);
                            // Route nodes take longitude first, so the Y (longitude) value comes
                            // before the X (latitude) value, as with sNode above.
                            eNode = new BNRoutePlanNode(EndY, EndX, "结束位置", null, BNRoutePlanNode.CoordinateType.BD09LL);
                            routeplanToNavi(BNRoutePlanNode.CoordinateType.BD09LL, sNode, eNode);
                        } catch (ArithmeticException e) {
                            Toast.makeText(DeviceTracking.this, e.toString(), 3000).show();
                            e.printStackTrace();
                        }
                    }
                }
            });
        }


        // The map starts at zoom 5, centred on microdegree point (35915000, 112403500), which is
        // 35.915°, 112.4035°.
        mMapView = (MapView)this.findViewById(R.id.bmapsView);
        mMapController = mMapView.getController();
        mMapView.getController().enableClick(true);
        mMapView.setBuiltInZoomControls(false);
        mMapView.showScaleControl(true);

        mMapController.setZoom(5);
        mMapController.setCenter(new GeoPoint(35915000, 112403500));

        graphicsOverlay = new GraphicsOverlay(mMapView);
        mMapView.getOverlays().add(graphicsOverlay);
        // 定位初始化
        mLocClient = new LocationClient(getApplicationContext());
        mLocClient.registerLocationListener(myListener);
        locData = new LocationData();
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setScanSpan(10000);
        mLocClient.setLocOption(option);


        // 定位图层初始化
        myLocationOverlay = new locationOverlay(mMapView);
        // 设置定位数据
        myLocationOverlay.setData(locData);
        // 添加定位图层
        mMapView.getOverlays().add(myLocationOverlay);
        // The own-location overlay is added after graphicsOverlay in the map's overlay list.
        myLocationOverlay.enableCompass();

        // The popup is inflated once and reused by every path that shows car details. Tapping it
        // closes it and resets the locate mode to 0.
        mPopupW = getLayoutInflater().inflate(R.layout.pop_view, null);
        mPopupW.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v)
            {
                if (popV)
                {
                    mMapView.removeView(mPopupW);
                    popV = false;
                    location_type = 0;
                    button_location.setBackgroundResource(R.drawable.location_normal);
                }
            }
        });


        popupText = (TextView)mPopupW.findViewById(R.id.textcache);
        // The info button inside the popup is hidden, so only the navigate button remains.
        mPopupW.findViewById(R.id.button_info).setVisibility(View.GONE);
        // Plans a route from the phone to the car. The start is location_person, or a fixed point
        // when no position has arrived yet. The end is location_car, labelled with the car name.
        mPopupW.findViewById(R.id.button_navi).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try
                {
                    String carName = "目标车辆";
                    try {
                        // Uses Car when it is non-empty and SN otherwise. The default label stays
                        // when either key is missing and a JSONException is logged.
                        carName = deviceState.getString("Car").length() > 0 ? deviceState.getString("Car") : deviceState.getString("SN");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    double StartX,StartY,EndX,EndY;
                    BNRoutePlanNode sNode = null;
                    BNRoutePlanNode eNode = null;
                    if (location_person == null)
                    {
                        sNode = new BNRoutePlanNode(116.300821,40.050969, "百度大厦", null, BNRoutePlanNode.CoordinateType.BD09LL);
                    }
                    else
                    {
                        StartX = (double)location_person.getLatitudeE6()/1E6;
                        StartY = (double)location_person.getLongitudeE6()/1E6;
                        sNode = new BNRoutePlanNode(StartY, StartX, "我的位置", null, BNRoutePlanNode.CoordinateType.BD09LL);
                    }

                    EndX = (double)location_car.getLatitudeE6()/1E6;
                    EndY = (double)location_car.getLongitudeE6()/1E6;

                    // Kept so that onJumpToNavigator can pass the destination to the guide screen.
                    OldEndX = EndX;
                    OldEndY = EndY;
                    eNode = new BNRoutePlanNode(EndY, EndX, carName, null, BNRoutePlanNode.CoordinateType.BD09LL);

                    if (sNode != null && eNode != null) {
                        List<BNRoutePlanNode> list = new ArrayList<BNRoutePlanNode>();
                        list.add(sNode);
                        list.add(eNode);

                        // Routing starts only once the engine reports itself initialised;
                        // otherwise the tap only builds the nodes.
                        if (BaiduNaviManager.isNaviInited()) {
                            Toast.makeText(DeviceTracking.this, "即将启动导航", 3000).show();
                            routeplanToNavi(BNRoutePlanNode.CoordinateType.BD09LL, sNode, eNode);
                        }
                    }

                    // Checks for the map client package; the result is only logged.
                    boolean isInstallByreadbaidu = isInstallByread("com.baidu.BaiduMap");
                    if(!isInstallByreadbaidu){
                        Log.e("GasStation", "没有安装百度地图客户端");
                    }
                }
                catch (ArithmeticException e)
                {
                    e.printStackTrace();
                }
            }
        });


        mMapView.refresh();
        // 放大地图
        findViewById(R.id.button_zoomin).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Zooms in one level. The zoom-in button is disabled at the maximum level and
                // zoom-out is re-enabled, so the two buttons never both end up disabled.
                mMapController.setZoom( mMapView.getZoomLevel() + 1);
                if (mMapView.getZoomLevel() >= mMapView.getMaxZoomLevel()) {
                    findViewById(R.id.button_zoomin).setEnabled(false);
                }
                findViewById(R.id.button_zoomout).setEnabled(true);
            }
        });
        // 缩小地图
        findViewById(R.id.button_zoomout).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirror of zoom-in: disables itself at the minimum level and re-enables zoom-in.
                mMapController.setZoom(mMapView.getZoomLevel() - 1);
                if (mMapView.getZoomLevel() <= mMapView.getMinZoomLevel()) {
                    findViewById(R.id.button_zoomout).setEnabled(false);
                }
                findViewById(R.id.button_zoomin).setEnabled(true);
            }
        });
        // 定位
        button_location = (Button) findViewById(R.id.button_location);
        // Steps through the locate modes. Mode 0 with both points known fits both on screen (mode
        // 1). Mode 0 with a point missing, or mode 1, centres on the phone (mode 2). Mode 2 with a
        // reply follows the car with its popup (mode 3). Anything else returns to mode 0. Every
        // branch closes any open popup first.
        button_location.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (location_type == 0 && location_car != null && location_person != null)
                {
                    showAllPoint();

                    location_type = 1;
                    button_location.setBackgroundResource(R.drawable.location_allcar);
                    if (popV)
                    {
                        mMapView.removeView(mPopupW);
                    }
                    popV = false;
                }
                else if (location_type <= 1 )
                {
                    if (location_person != null)
                    {
                        mMapController.setCenter(location_person);
                    }
                    location_type = 2;
                    button_location.setBackgroundResource(R.drawable.location_person);
                    if (popV)
                    {
                        mMapView.removeView(mPopupW);
                    }
                    popV = false;
                }
                else if (location_type == 2 && deviceState != null)
                {
                    try {
                        location_type = 3;
                        button_location.setBackgroundResource(R.drawable.location_car);

                        // Cleared before the device check, so a reply for another device leaves no
                        // car point. The map-status listener then stops re-centring and drawLine
                        // draws nothing.
                        location_car = null;
                        // A reply whose DeviceId differs from the requested id shows a waiting
                        // toast and stays in mode 3 with no car point.
                        if (deviceState.getInt("DeviceId") != deviceId)
                        {
                            if (popV)
                            {
                                mMapView.removeView(mPopupW);
                                popV = false;
                            }
                            Toast.makeText(DeviceTracking.this, "等待上线定位", 3000).show();
                            return ;
                        }
                        else
                        {
                            // Degrees to microdegrees by truncation: 39.9087499 × 1E6 =
                            // 39908749.9, cast to 39908749.
                            location_car = new GeoPoint((int)(deviceState.getDouble("StateBLat") * 1E6), (int)(deviceState.getDouble("StateBLng") * 1E6));

                            popupText.setText(getViewText());
                            if (popV)
                            {
                                mMapView.removeView(mPopupW);
                            }
                            MapView.LayoutParams layoutParam = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, location_car
                                    , MapView.LayoutParams.BOTTOM_CENTER);
                            // The popup sits bottom-centred on the car and is moved by −10 dp on
                            // the y axis.
                            layoutParam.y = -dip2px(10);
                            popupText.setBackgroundResource(R.drawable.qipaoline);
                            mMapView.addView(mPopupW, layoutParam);
                            popV = true;

                            if (location_car != null)
                            {
                                mMapController.setCenter(location_car);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    location_type = 0;
                    button_location.setBackgroundResource(R.drawable.location_normal);
                    if (popV)
                    {
                        mMapView.removeView(mPopupW);
                    }
                    popV = false;

                }
            }
        });
        // While following (mode 3 on the car, mode 2 on the phone), any change to the map status
        // that moves the centre off the followed point snaps it back. Panning is therefore undone
        // in those modes.
        mMapView.regMapStatusChangeListener(new MKMapStatusChangeListener() {
            @Override
            public void onMapStatusChange(MKMapStatus arg0) {
                if (location_type == 3)
                {
                    if (location_car  != null && (mMapView.getMapCenter().getLatitudeE6() != location_car.getLatitudeE6() || mMapView.getMapCenter().getLongitudeE6() != location_car.getLongitudeE6()))
                    {
                        mMapController.setCenter(location_car);
                    }
                }
                else if (location_type == 2 && location_person != null && (mMapView.getMapCenter().getLatitudeE6() != location_person.getLatitudeE6() || mMapView.getMapCenter().getLongitudeE6() != location_person.getLongitudeE6()))
                {
                    mMapController.setCenter(location_person);
                }
            }
        });
        // 刷新
        findViewById(R.id.button_refresh).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting isFirstLoad first makes the next reply zoom to level 15 again. The same
                // flag is passed to the WebService constructor.
                isFirstLoad = true;
                GetData();

            }
        });
        // 返回
        findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the stored FirstLogin flag is "1", opens Main and resets the flag to "0"
                // before closing, so this happens only once.
                if (AppData.GetInstance(DeviceTracking.this).getFirstLogin().equals("1"))
                {
                    Intent intent = new Intent();
                    intent.setClass(DeviceTracking.this, Main.class);
                    startActivity(intent);
                    AppData.GetInstance(DeviceTracking.this).setFirstLogin("0");
                }
                finish();
            }
        });
        // 地图类型
        ((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                // Reads the checkbox itself rather than arg1; both hold the same checked state.
                if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked())
                {
                    mMapView.setSatellite(true);
                }
                else
                {
                    mMapView.setSatellite(false);
                }
            }
        });
    }

    /**
     * Needs both points and does nothing otherwise. It replaces the whole overlay content with one
     * 5-pixel line from car to phone, opaque, with red 0x00, green 0xff and blue 0x33.
     */
    public void drawLine()
    {
        if (location_car != null && location_person != null)
        {
            graphicsOverlay.removeAll();
            Geometry line = new Geometry();

            line.setPolyLine(new GeoPoint[] { location_car,location_person });

            Symbol lineSymbol = new Symbol();
            Symbol.Color lineStroke = lineSymbol.new Color();
            // 设置线条颜色
            lineStroke.red = 0x00;
            lineStroke.green = 0xff;
            lineStroke.blue = 0x33;
            lineStroke.alpha = 0xff;

            // 设置线条宽度像素
            lineSymbol.setLineSymbol(lineStroke, 5);

            Graphic lineGraphic = new Graphic(line, lineSymbol);
            graphicsOverlay.setData(lineGraphic);
        }
    }
    /**
     * top and bottom end as the larger and smaller latitude, right and left as the larger and
     * smaller longitude. p1 is the low/low corner and p2 the
     * high/high corner. Person (30000000, 120000000) and car (31000000, 119000000) give p1
     * (30000000, 119000000), p2 (31000000, 120000000) and centre (30500000, 119500000). Both
     * points must be non-null; the caller checks this.
     */
    private void showAllPoint()
    {
        int top = location_person.getLatitudeE6();// 上
        int left = location_person.getLongitudeE6();// 左
        int bottom = location_person.getLatitudeE6();
        int right = location_person.getLongitudeE6();

        if(location_car.getLatitudeE6() > top){top = location_car.getLatitudeE6();}
        if(location_car.getLatitudeE6() < bottom){bottom = location_car.getLatitudeE6();}
        if(location_car.getLongitudeE6() > right){right = location_car.getLongitudeE6();}
        if(location_car.getLongitudeE6() < left){left = location_car.getLongitudeE6();}

        GeoPoint p1 = new GeoPoint(bottom,left);
        GeoPoint p2 = new GeoPoint(top,right);

        // Picks the zoom level that fits the two corners, then centres on their midpoint.
        // Microdegree values are at most 180000000, so the sums stay within int range.
        mMapController.setZoom(mMapView.getZoomToBound(p1, p2));
        mMapController.setCenter(new GeoPoint((bottom + top)/2,(left + right)/2));
    }

    /**
     * The confirm button ends the whole app process, not just this screen; cancel only closes the
     * dialog.
     */
    protected void dialog() {
        AlertDialog.Builder builder = new Builder(this);
        builder.setMessage(R.string.sure_to_exit);
        builder.setTitle(R.string.notice);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
    /**
     * Asks the location client for a single extra position on top of the periodic ones and shows a
     * toast while waiting.
     */
    public void requestLocClick() {
        isFirstLoc = true;
        mLocClient.requestLocation();
        Toast.makeText(this, "正在定位……", Toast.LENGTH_SHORT).show();
    }
    /**
     *  自定义坐标组件
     *
     */
    public class locationOverlay extends MyLocationOverlay {

        public locationOverlay(MapView mapView) {
            super(mapView);
        }

        /**
         * Reports each tap on the own-location marker as handled and does nothing else.
         */
        @Override
        protected boolean dispatchTap() {
            return true;
        }
    }

    /**
     * Removes this instance from the static list so it is no longer referenced, then destroys the
     * map view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityList.remove(this);
        mMapView.destroy();
    }

    /**
     * Clearing start stops the location listener from redrawing. The interrupt breaks the polling
     * thread out of its sleep and ends its loop. The location client is stopped until onResume.
     */
    @Override
    protected void onPause() {
        start = false;
        if (getThread != null)
        {
            getThread.interrupt();
            //停止线程
        }
        mMapView.onPause();
        if (mLocClient != null) mLocClient.stop();
        super.onPause();
    }

    /**
     * A new polling thread is started on every resume. It sleeps for the stored interval in
     * seconds × 1000 (an interval of 10 gives 10000 ms) and then posts to mhandler, so GetData
     * runs on the main thread. The locate mode is forced to 3 and an immediate fetch with
     * isFirstLoad set follows.
     */
    @Override
    protected void onResume() {
        start = true;
        getThread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    while (true) {
                        Thread.sleep(AppData.GetInstance(DeviceTracking.this).getInterval() * 1000);//毫秒
                        mhandler.sendEmptyMessage(0);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        getThread.start();
        isFirstLoad = true;
        location_type = 3;
        button_location.setBackgroundResource(R.drawable.location_car);

        GetData();
        mMapView.onResume();
        if (mLocClient != null) mLocClient.start();
        super.onResume();
    }
    /**
     * Sends userId, loginId and the selected device id under the "GetDeviceTracking" tag with
     * callback tag 0. The reply is handed to onWebServiceReceive because this activity registers
     * as the listener.
     */
    private void GetData() {
        WebService webService = new WebService(DeviceTracking.this, 0, isFirstLoad,"GetDeviceTracking");
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("userId", AppData.GetInstance(DeviceTracking.this).getUserId());
        map.put("loginId", AppData.GetInstance(DeviceTracking.this).getLoginId());
        map.put("selectedDevice", String.valueOf(deviceId));

        webService.addWebServiceListener(DeviceTracking.this);
        webService.SyncGet(map);
    }

    /**
     * Created with the main thread's looper when the activity is constructed, so each poll message
     * runs GetData there. Any exception it throws is logged and polling goes on.
     */
    private Handler mhandler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            super.handleMessage(msg);
            try {
                GetData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Forwards saved state to the map view so it can keep its own state across re-creation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null)
            mMapView.onSaveInstanceState(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mMapView != null)
            mMapView.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A result code of 1001 from a started screen is passed up to the parent activity (or to this
     * one when there is none), and this screen then closes, so the whole chain closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1001)
        {
            (getParent() != null ? getParent() : this).setResult(1001);
            finish();
        }
    }
    /**
     * A Result of 1 redraws the marker, popup and line. A Result of 1001 shows the message and
     * returns to Login with CLEAR_TOP. Any other value only shows the message. A JSONException is
     * logged, including the one thrown when "List" is empty.
     */
    @Override
    public void onWebServiceReceive(String webServiceTag, int callbackTag, String rtnMsg) {
        try {
            JSONObject jsonobject = new JSONObject(rtnMsg);
            int flag = jsonobject.getInt("Result");
            if (flag == 1) {
                JSONArray msgList = jsonobject.getJSONArray("List");
                for(int i=0; i<listOverlay.size(); i++)    {
                    mMapView.removeView(listOverlay.get(i));
                }
                listOverlay.clear();
                // Only the first entry is used, since exactly one device is requested.
                deviceState = msgList.getJSONObject(0);
                // When either coordinate is empty, the method returns here. The old marker has
                // already been removed, no line is redrawn, and isFirstLoad keeps its value
                // because the last line is skipped.
                if (deviceState.getString("StateBLat") == null || deviceState.getString("StateBLat").length() == 0 || deviceState.getString("StateBLng") == null || deviceState.getString("StateBLng").length() == 0)
                {
                    return ;
                }
                else
                {
                    location_car = new GeoPoint((int)(deviceState.getDouble("StateBLat") * 1E6),  (int)(deviceState.getDouble("StateBLng") * 1E6));
                    // Icon index: alarm text longer than one character gives 3. Otherwise an
                    // online device gives 1 when StateParkingTime is non-empty and 2 when it is
                    // empty, and an offline device gives 0. For example, online with no parking
                    // time and no alarm gives 2.
                    int iconindex = 0;
                    if (deviceState.getString("StateAlarm") != null && deviceState.getString("StateAlarm").length() > 1)
                    {
                        iconindex = 3;
                    }
                    else if (deviceState.getString("StateOnline")!= null && deviceState.getBoolean("StateOnline"))
                    {
                        if (deviceState.getString("StateParkingTime") != null && deviceState.getString("StateParkingTime").length() != 0)
                        {
                            iconindex = 1;
                        }
                        else
                        {
                            iconindex = 2;
                        }
                    }
                    else
                    {
                        iconindex = 0;
                    }
                    int angle = 0;
                    // An empty StateDirection means angle 0; otherwise the value must parse as an
                    // int or a JSONException ends the update.
                    if(!(deviceState.getString("StateDirection").equals("")))
                    {
                        angle  = deviceState.getInt("StateDirection");
                    }
                    // The drawable comes from the resource id that CaseData returns for this angle
                    // and icon index.
                    Drawable mark = getResources().getDrawable(CaseData.returnIconInt(angle,iconindex));
                    //为maker定义位置和边界
                    View view = getLayoutInflater().inflate(
                            R.layout.map_item, null);
                    // Tapping the marker goes to this activity's onClick, which opens the info
                    // popup.
                    view.setOnClickListener(this);
                    TextView textView = ((TextView) view.findViewById(R.id.textView_map_item));
                    ((ImageView) view.findViewById(R.id.imageView_map_item)).setImageDrawable(mark);
                    // The label is Car, or SN when Car is empty. The same text goes to the header
                    // view and is stored in AppData.
                    textView.setText(deviceState.getString("Car").length() == 0 ? deviceState.getString("SN") : deviceState.getString("Car"));//设置Marker上面文字
                    final TextView carView = (TextView)findViewById(R.id.textView_CarInfo);
                    carView.setText(deviceState.getString("Car").length() == 0 ? deviceState.getString("SN") : deviceState.getString("Car"));
                    AppData.GetInstance(DeviceTracking.this).setTrackCarInfo(deviceState.getString("Car").length() == 0 ? deviceState.getString("SN") : deviceState.getString("Car"));

                    // The marker is anchored top-left at the car point and moved by −10 dp on both
                    // axes.
                    LayoutParams layoutParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, location_car
                            , -dip2px(10), -dip2px(10), LayoutParams.TOP_LEFT);
                    listOverlay.add(view);//添加Marker
                    mMapView.addView(view, layoutParam);
                    // In car-follow mode, each reply re-centres on the car and rebuilds the popup.
                    // The zoom is reset to 15 only on the first load, so a zoom the user chose
                    // later is kept between polls.
                    if (location_type == 3)
                    {
                        if (popV)
                        {
                            mMapView.removeView(mPopupW);
                        }
                        if(isFirstLoad){
                            mMapController.setZoom(15);
                        }
                        mMapController.setCenter(location_car);

                        popupText.setText(getViewText());
                        // Underlines the marker label while its popup is shown.
                        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                        LayoutParams layoutParam1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, location_car
                                , LayoutParams.BOTTOM_CENTER);
                        layoutParam1.y = -dip2px(10);
                        popupText.setBackgroundResource(R.drawable.qipaoline);
                        mMapView.addView(mPopupW, layoutParam1);
                        popV = true;

                    }

                }
                // Redraws the car-to-phone line with the new car point and refreshes the map.
                drawLine();
                mMapView.refresh();
            } else if (flag == 1001) {
                Toast.makeText(this,jsonobject.getString("Message"), 3000).show();
                Intent intent = new Intent();
                intent.setClass(this, Login.class);
                // CLEAR_TOP removes the screens above an existing Login instance before it is
                // shown.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                this.finish();
            } else {
                Toast.makeText(this,jsonobject.getString("Message"), 3000).show();
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached after every reply except the early return for empty coordinates, so only the
        // first reply after a load or refresh zooms to 15.
        isFirstLoad = false;
    }

    /**
     * 点击车辆标记，显示车辆信息浮动框
     */
    @Override
    public void onClick(View v) {
        try {

            // Forces car-follow mode and rebuilds the popup from the latest reply before
            // re-centring on the car.
            location_type = 3;
            button_location.setBackgroundResource(R.drawable.location_car);

            location_car = new GeoPoint((int)(deviceState.getDouble("StateBLat") * 1E6),  (int)(deviceState.getDouble("StateBLng") * 1E6));
            popupText.setText(getViewText());
            if (popV)
            {
                mMapView.removeView(mPopupW);
            }

            MapView.LayoutParams layoutParam = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, location_car
                    , MapView.LayoutParams.BOTTOM_CENTER);
            layoutParam.y = -dip2px(10);
            popupText.setBackgroundResource(R.drawable.qipaoline);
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
     * Builds the popup text. The first line is Car, with owner and model in brackets when present,
     * or SN when Car is empty. Car "A1", owner "X" and empty model give "A1[X]". The following
     * lines hold the last position time, vehicle status, device status with speed, update time,
     * and the address and report interval when present. A missing key stops the build and returns
     * the text gathered so far.
     */
    private String getViewText()
    {
        String viewText = "";
        try {
            if (deviceState.getString("Car").length() > 0)
            {
                viewText = deviceState.getString("Car");
                if (deviceState.getString("CarOwner").length() > 0 && deviceState.getString("CarModel").length() > 0)
                {
                    viewText += "[" + deviceState.getString("CarOwner") + "," + deviceState.getString("CarModel") + "]";
                }
                else if (deviceState.getString("CarOwner").length() > 0)
                {
                    viewText += "[" +deviceState.getString("CarOwner") + "]";
                }
                else if (deviceState.getString("CarModel").length() > 0)
                {
                    viewText += "[" +deviceState.getString("CarModel") + "]";
                }
            }
            else
            {
                viewText = deviceState.getString("SN");
            }
            viewText += "\n";

            viewText += "最后定位:" + deviceState.getString("StateTime") + "\n";
            String strStateCarStatus = deviceState.getString("StateCarStatus");
            // The ACC-on marker is replaced by one of two labels depending on whether StateSpeed
            // is exactly "0". A speed written as "0.0" counts as moving.
            if(strStateCarStatus.indexOf("ACC开") != -1)
            {
                if("0".equals(deviceState.getString("StateSpeed"))){
                    strStateCarStatus = strStateCarStatus.replace("ACC开", "启动怠慢");
                }
                else{
                    strStateCarStatus = strStateCarStatus.replace("ACC开", "启动行驶");
                }
            }
            else if(strStateCarStatus.indexOf("ACC关") != -1)
            {
                strStateCarStatus = strStateCarStatus.replace("ACC关", "熄火");
            }
            viewText += "车辆状态:" + strStateCarStatus + "\n";
            viewText += "设备状态:" + deviceState.getString("StateStatus") + "  " + "速度:" + deviceState.getString("StateSpeed") + "km/h\n";
            viewText += "更新时间:" + deviceState.getString("StateUpdateTime");
            if (deviceState.getString("StateAddress") != null)
            {
                viewText += "\n";
                viewText += "当前地址:" + deviceState.getString("StateAddress");
            }
            if (deviceState.getString("State010Time") != null)
            {
                viewText += "\n";
                viewText += "回传间隔: " + deviceState.getString("State010Time") + "秒";
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return viewText;
    }

    /**
     * Rounds to the nearest pixel: at density 2.0, 10 dp gives 10 × 2.0 + 0.5 = 20.5, truncated to
     * 20.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px: at density 1.5, 30 px gives 30 / 1.5 + 0.5 = 20.5, truncated to 20.
     */
    public int px2dip(float pxValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public void delayTest()
    {
    }

    /**
     * Receives the periodic position updates requested in onCreate and updates both the
     * own-location overlay and location_person.
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Null fixes and failed ones, which carry the SDK's placeholder coordinates (4.9E-324),
            // are ignored, so location_person keeps its last value.
            if (location == null || location.getLatitude() == Double.MIN_VALUE)
                return;

            // The overlay shows the raw degree values, accuracy radius and heading;
            // location_person keeps the microdegree form.
            locData.latitude = location.getLatitude();
            locData.longitude = location.getLongitude();
            locData.accuracy = location.getRadius();
            locData.direction = location.getDerect();
            // 更新定位数据
            myLocationOverlay.setData(locData);

            // Truncates to microdegrees, the same as the car point, so the two can be compared and
            // joined by drawLine.
            location_person =  new GeoPoint((int)(location.getLatitude() * 1E6),(int)(location.getLongitude() * 1E6));
            // In phone-follow mode each position update re-centres the map on the phone.
            if (location_type == 2)
            {
                mMapController.setCenter(location_person);
            }
            isFirstLoc = false;
            // While paused the location stored above still changes, but the map is not redrawn.
            if (start)
            {
                drawLine();
                mMapView.refresh();
            }
        }
        /**
         * Points of interest are not used; a null result only returns early.
         */
        @Override
        public void onReceivePoi(BDLocation arg0) {
            if (arg0 == null) {
                return;
            }
        }
    }

    /**
     * Posts the toast to the UI thread, so it can be called from any thread.
     */
    public void showToastMsg(final String msg) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DeviceTracking.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
    //检测百度地图客户端是否安装
    private boolean isInstallByread(String packageName) {
        // Checks whether a data directory named after the package exists under /data/data.
        return new File("/data/data/" + packageName).exists();
    }

    /**
     * Returns false when external storage is not mounted or when creating the folder throws.
     * Otherwise it returns true, and initNavi runs only then.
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
     * 获取sdcard根目录、没有这返回null
     */
    private String getSdcardDir() {
        // Returns the storage root only when its state is MEDIA_MOUNTED, and null otherwise.
        if (Environment.getExternalStorageState().equalsIgnoreCase(
                Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().toString();
        }
        return null;
    }
    /**
     * 判断基础权限获取情况， sdk 23及以上发起权限校验
     */
    private boolean hasBasePhoneAuth() {
        // True only when every permission in authBaseArr is granted; the first missing one returns
        // false.
        PackageManager pm = this.getPackageManager();
        for (String auth : authBaseArr) {
            if (pm.checkPermission(auth, this.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断更多权限获取情况， sdk 23及以上发起权限校验
     */
    private boolean hasCompletePhoneAuth() {
        // Same check as hasBasePhoneAuth, over authComArr.
        PackageManager pm = this.getPackageManager();
        for (String auth : authComArr) {
            if (pm.checkPermission(auth, this.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    /**
     * On API 23 and above with base permissions missing, it requests them and returns.
     * onRequestPermissionsResult calls it again once all are granted. Otherwise it initialises the
     * engine with the storage folder, and on success initSetting applies the navigation settings.
     */
    private void initNavi() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!hasBasePhoneAuth()) {
                this.requestPermissions(authBaseArr, authBaseRequestCode);
                return;
            }
        }

        BaiduNaviManager.getInstance().init(this, mSDCardPath, APP_FOLDER_NAME, new BaiduNaviManager.NaviInitListener() {
            @Override
            public void onAuthResult(int status, String msg) {
                // A status of 0 means the key check succeeded. The message is stored in authinfo
                // and shown through runOnUiThread.
                if (0 == status) {
                    authinfo = "key校验成功!";
                } else {
                    authinfo = "key校验失败, " + msg;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DeviceTracking.this, authinfo, Toast.LENGTH_LONG).show();
                    }
                });

            }

            public void initSuccess() {
                Toast.makeText(DeviceTracking.this, "百度导航引擎初始化成功", Toast.LENGTH_SHORT).show();
                hasInitSuccess = true;
                initSetting();
            }

            public void initStart() {
                Toast.makeText(DeviceTracking.this, "百度导航引擎初始化开始", Toast.LENGTH_SHORT).show();
            }

            public void initFailed() {
                Toast.makeText(DeviceTracking.this, "百度导航引擎初始化失败", Toast.LENGTH_SHORT).show();
            }


        }, null, ttsHandler, ttsPlayStateListener);

    }

    /**
     * Written by the auth callback and read by the runnable it posts to the UI thread.
     */
    String authinfo = null;


    /**
     * Passed to engine initialisation; both callbacks do nothing.
     */
    private BaiduNaviManager.TTSPlayStateListener ttsPlayStateListener = new BaiduNaviManager.TTSPlayStateListener() {
        @Override
        public void playEnd() {

        }

        @Override
        public void playStart() {
        }
    };


    /**
     * Passed to engine initialisation as the TTS handler; every message falls to the empty default
     * case.
     */
    private Handler ttsHandler = new Handler() {
        public void handleMessage(Message msg) {
            int type = msg.what;
            switch (type) {
                default:
                    break;
            }
        }
    };

    /**
     * Shows the full-route traffic bar, sets voice mode 1, turns on live traffic and quits
     * navigation on arrival. It then passes a bundle with a "tts_app_id" entry to the SDK.
     */
    private void initSetting() {
        // 显示全程路况条
        BNaviSettingManager.setShowTotalRoadConditionBar(1);
        // 设置语音播报模式
        BNaviSettingManager.setVoiceMode(1);
        // 是否开启路况
        BNaviSettingManager.setRealRoadCondition(1);
        // 到达目的地后自动退出导航
        BNaviSettingManager.setIsAutoQuitWhenArrived(true);

        Bundle bundle = new Bundle();
        bundle.putString("tts_app_id", "YOUR_TTS_APP_ID");

        BNaviSettingManager.setNaviSdkParam(bundle);
    }

    /**
     * Logs each TTS call by name; playTTSText and getTTSState both return 1.
     */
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
     * Bundle key under which onJumpToNavigator passes the start node to the guide screen.
     */
    public static final String ROUTE_PLAN_NODE = "routePlanNode";
    public static final String SHOW_CUSTOM_ITEM = "showCustomItem";
    public static final String RESET_END_NODE = "resetEndNode";
    public static final String VOID_MODE = "voidMode";
    /**
     * Last coordinate type and nodes given to routeplanToNavi, kept so the extra-permission result
     * can replay the same request.
     */
    private BNRoutePlanNode.CoordinateType mCoordinateType = null;
    private BNRoutePlanNode mSNode = null, mENode = null;
    /**
     * coType and the nodes are saved so the permission result can call back with them. When called
     * with null nodes it runs the checks but launches nothing.
     */
    private void routeplanToNavi(BNRoutePlanNode.CoordinateType coType,BNRoutePlanNode sNode,BNRoutePlanNode eNode) {

        // Saved before the permission checks, because a request for permissions returns early and
        // the replay reads these fields.
        mCoordinateType = coType;
        mSNode = sNode;
        mENode = eNode;
        if (!hasInitSuccess) {
            Toast.makeText(DeviceTracking.this, "还未初始化!", Toast.LENGTH_SHORT).show();
        }
        // 权限申请
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M){
                // 保证导航功能完备
                if (!hasCompletePhoneAuth()) {
                    // The first call without the extra permission asks for it and returns. The
                    // result handler calls back in with the saved nodes, and that second call
                    // shows a toast and launches anyway.
                    if (!hasRequestComAuth) {
                        hasRequestComAuth = true;
                        this.requestPermissions(authComArr, authComRequestCode);
                        return;
                    }
                    else
                    {
                        Toast.makeText(DeviceTracking.this, "没有完备的权限!", Toast.LENGTH_SHORT).show();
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
                new BNRoutePlanNode(116.30784537597782, 40.057009624099436, "百度大厦", null, coType);
                new BNRoutePlanNode(116.40386525193937, 39.915160800132085, "北京天安门", null, coType);
                break;
            }
            default:
                ;
        }

        // Launches route planning with the two nodes. The listener keeps the start node for the
        // guide screen, and navigation events go to eventListerner.
        if (sNode != null && eNode != null) {
            List<BNRoutePlanNode> list = new ArrayList<BNRoutePlanNode>();
            list.add(sNode);
            list.add(eNode);
            BaiduNaviManager.getInstance().launchNavigator(this, list, 1, true, new DemoRoutePlanListener(sNode), eventListerner);
        }
    }

    /**
     * 导航过程的监听
     */
    BaiduNaviManager.NavEventListener eventListerner = new BaiduNaviManager.NavEventListener() {

        // Forwards every navigation event unchanged to the BNEventHandler singleton.
        @Override
        public void onCommonEventCall(int what, int arg1, int arg2, Bundle bundle) {
            BNEventHandler.getInstance().handleNaviEvent(what, arg1, arg2, bundle);
        }
    };

    /**
     * 算路的回调
     *
     */
    public class DemoRoutePlanListener implements BaiduNaviManager.RoutePlanListener {

        /**
         * Start node of the planned route, passed to the guide screen under ROUTE_PLAN_NODE.
         */
        private BNRoutePlanNode mBNRoutePlanNode = null;

        public DemoRoutePlanListener(BNRoutePlanNode node) {
            mBNRoutePlanNode = node;
        }

        @Override
        public void onJumpToNavigator() {
            // Nothing is opened when a listed activity's class name ends with
            // "BNDemoGuideActivity".
            for (Activity ac : activityList) {


                if (ac.getClass().getName().endsWith("BNDemoGuideActivity")) {

                    return;
                }
            }
            Intent intent = new Intent(DeviceTracking.this, BNDemoGuideActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable(ROUTE_PLAN_NODE, mBNRoutePlanNode);
            intent.putExtras(bundle);
            // Passes on this screen's own DeviceId extra, the saved destination and ComeFrom = 2
            // together with the route node.
            Intent intentReceive = getIntent();
            intent.putExtra("DeviceId", intentReceive.getIntExtra("DeviceId", 0));
            intent.putExtra("OldEndX", OldEndX);
            intent.putExtra("OldEndY", OldEndY);
            intent.putExtra("ComeFrom", 2);
            startActivity(intent);

        }

        @Override
        public void onRoutePlanFailed() {
            // A failed route only shows a toast; no state is reset, so the user can tap navigate
            // again.
            Toast.makeText(DeviceTracking.this, "算路失败", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Handles the results of both permission requests made in this class and tells them apart by
     * request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == authBaseRequestCode) {
            for (int ret : grantResults) {
                // Any denial stops here; an empty result array counts as all granted and retries
                // initNavi.
                if (ret == PackageManager.PERMISSION_GRANTED) {
                    continue;
                } else {
                    Toast.makeText(DeviceTracking.this, "缺少导航基本的权限!", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            initNavi();
        } else if (requestCode == authComRequestCode) {
            // Results are not checked, so routeplanToNavi is always called again, with the nodes
            // of the request that asked for the permission.
            for (int ret : grantResults) {
                if (ret == PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
            }
            routeplanToNavi(mCoordinateType,mSNode,mENode);
        }

    }
}
