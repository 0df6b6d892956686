/*
 * Draws the cars of the selected devices on a Baidu map and moves them on each poll. Each
 * GetDeviceTracking reply clears all markers and rebuilds list and listOverlay side by side, so a
 * marker's tag indexes list. The one popup view is re-placed over the car whose DeviceId is in
 * viewDevice, or closed when that car is missing. isFirstLoad makes the first reply after a resume
 * or a refresh fit every car on screen. The handler chain running from onResume to onPause repeats
 * the request.
 */
package com.fw.gps.chezaixian.ui.fragment;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.chezaixian.R;
import com.fw.gps.chezaixian.ui.activity.MainActivity;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.MyApplication;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "监控" tab: the devices selected in the device list (AppData "selectedDevice") on the map,
 * polled with GetDeviceTracking every AppData interval while resumed, as the older Main's map.
 * Tapping a car shows its details in a popup that follows it until it is tapped or back is
 * pressed.
 */
public class FragmentMonitor extends BaseFragment implements WebService.WebServiceListener,
        View.OnClickListener {
	/**
	 * The only message type; handling it sends one request and queues the next.
	 */
	private final static int MSG_GET_DATA = 1;

	private MapView mMapView;
	private MapController mMapController;
	private TextView mIvMap2d;
	private TextView mIvMapSlite;
	private View mPopupW;
	private TextView popupText;
	private TextView mTvPopTitle;
	private TextView mTvPopAlarm;
	/**
	 * True while mPopupW is a child of mMapView, so the popup is removed before it is added again.
	 */
	private boolean popV = false;
	// DeviceId shown in the popup, -1 when it is closed.
	private int viewDevice = -1;
	/**
	 * True after a resume or the refresh button until the next reply; that reply fits all cars.
	 * The flag is also handed to the WebService.
	 */
	private boolean isFirstLoad = true;
	// Devices that have a position; a marker's tag is its index here.
	private List<JSONObject> list = new LinkedList<JSONObject>();
	/**
	 * Marker views in the same order as list, kept so that clearMarkers can take them off the map.
	 */
	private List<View> listOverlay = new LinkedList<View>();

	@Override
	protected void initViews() {
		MyApplication app = MyApplication.getInstance();
		// Created once and kept in the application, and set up before the layout holding the
		// MapView is inflated.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(mContext);
			app.mBMapManager.init(new MyApplication.MyGeneralListener());
		}
		// The tracking tab's layout: title bar, map, zoom, map type and location button.
		setContentView(R.layout.fragment_device_track);
		((TextView) findViewById(R.id.rl_title_bar).findViewById(R.id.tv_titile))
				.setText(R.string.monitor_title);
		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back).setVisibility(View.GONE);
		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_right).setVisibility(View.VISIBLE);
		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_right).setOnClickListener(this);
		findViewById(R.id.tvDistance).setVisibility(View.GONE);
		findViewById(R.id.button_zoomin).setOnClickListener(this);
		findViewById(R.id.button_zoomout).setOnClickListener(this);
		findViewById(R.id.button_location).setOnClickListener(this);
		((ImageView) findViewById(R.id.button_location)).setImageResource(R.drawable.location_allcar);
		mIvMap2d = (TextView) findViewById(R.id.monitor_map_2d);
		mIvMapSlite = (TextView) findViewById(R.id.monitor_map_slite);
		mIvMap2d.setOnClickListener(this);
		mIvMapSlite.setOnClickListener(this);

		mMapView = (MapView) findViewById(R.id.bmapsView);
		mMapController = mMapView.getController();
		mMapController.enableClick(true);
		mMapView.setBuiltInZoomControls(false);
		mMapView.showScaleControl(true);
		// Zoom 5 at a fixed point given in millionths of a degree, until the first reply fits the
		// cars.
		mMapController.setZoom(5);
		mMapController.setCenter(new GeoPoint(35915000, 112403500));

		// Inflated once and moved from car to car.
		mPopupW = getLayoutInflater().inflate(R.layout.layout_device_info_pop2, null);
		mPopupW.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDetail();
			}
		});
		popupText = (TextView) mPopupW.findViewById(R.id.textcache);
		mTvPopTitle = (TextView) mPopupW.findViewById(R.id.tv_pop_title);
		mTvPopAlarm = (TextView) mPopupW.findViewById(R.id.tv_pop_alarm);
		// Navigation to a car is the tracking tab's; here the popup only shows details.
		mPopupW.findViewById(R.id.button_navi).setVisibility(View.GONE);
		// A new view has no markers and no popup.
		popV = false;
		viewDevice = -1;
		list.clear();
		listOverlay.clear();
		// Starts on the normal map through the same click handler that sets the buttons' selected
		// state.
		mIvMap2d.performClick();
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
		// So the first reply after returning to the tab fits all cars again.
		isFirstLoad = true;
		// With nothing selected, the map is emptied and a toast is shown. GetData then sends
		// nothing, but the timer is still queued, so each tick checks the selection again.
		if (AppData.GetInstance(mContext).getSelectedDevice().length() == 0) {
			clearMarkers();
			closeDetail();
			mMapView.refresh();
			Toast.makeText(mContext, "请先在设备列表里选择监控车辆", Toast.LENGTH_SHORT).show();
		}
		GetData();
		// getInterval() is in seconds, so 10 gives a message after 10 000 ms.
		mHandler.sendEmptyMessageDelayed(MSG_GET_DATA,
				AppData.GetInstance(mContext).getInterval() * 1000);
	}

	@Override
	public void onPause() {
		// Queued polls are dropped first, so none runs against a paused map.
		mHandler.removeMessages(MSG_GET_DATA);
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mMapView.destroy();
	}

	@Override
	public void handMessage(Message msg) {
		if (msg.what == MSG_GET_DATA) {
			GetData();
			mHandler.sendEmptyMessageDelayed(MSG_GET_DATA,
					AppData.GetInstance(mContext).getInterval() * 1000);
		}
	}

	/**
	 * MainActivity offers the back key here first: true when it closed the details popup.
	 */
	public boolean onBack() {
		if (popV) {
			closeDetail();
			return true;
		}
		return false;
	}

	/**
	 * Nothing is sent while no device is selected.
	 */
	private void GetData() {
		String selectedDevice = AppData.GetInstance(mContext).getSelectedDevice();
		if (selectedDevice.length() == 0) {
			return;
		}
		// A new WebService for each request, with this fragment as its listener.
		WebService api = new WebService(mContext, 0, isFirstLoad, "GetDeviceTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", AppData.GetInstance(mContext).getUserId());
		params.put("loginId", AppData.GetInstance(mContext).getLoginId());
		params.put("selectedDevice", selectedDevice);
		api.addWebServiceListener(this);
		api.SyncGet(params);
	}

	@Override
	public void onWebServiceReceive(String method, int tag, String content) {
		// Ignores replies that arrive after the fragment is detached or before the map exists.
		if (!isAdded() || mMapView == null) {
			return;
		}
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			JSONObject jsonObj = new JSONObject(content);
			int resultAPI = jsonObj.getInt("Result");
			if (resultAPI == 1) {
				JSONArray jsonArr = jsonObj.getJSONArray("List");
				// Every reply rebuilds all markers, so the indices in list and the tags start
				// again at 0.
				clearMarkers();
				int position = -1;
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject item = jsonArr.getJSONObject(i);
					// A device that has not been located yet gets no marker.
					if (item.getString("StateBLat").length() == 0
							|| item.getString("StateBLng").length() == 0) {
						continue;
					}
					list.add(item);
					// Finds where the car shown in the popup landed in the new list.
					if (item.getInt("DeviceId") == viewDevice) {
						position = list.size() - 1;
					}
					addMarker(item, list.size() - 1);
				}
				// Fitting happens only on a first load; later polls keep the user's zoom.
				if (isFirstLoad && list.size() > 0) {
					showAllPoint();
				}
				// The open popup follows its device, or closes when the device has gone.
				if (popV) {
					if (position != -1) {
						showDetail(position);
					} else {
						closeDetail();
					}
				}
				mMapView.refresh();
			} else if (resultAPI == 1001) {
				Toast.makeText(mContext, jsonObj.getString("Message"), Toast.LENGTH_SHORT).show();
				if (getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).startLogin();
				}
			} else {
				Toast.makeText(mContext, jsonObj.getString("Message"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Cleared after any reply, an error one included, so later polls do not refit.
		isFirstLoad = false;
	}

	/**
	 * Turns degrees into the int millionths that GeoPoint takes, truncating: 22.5431 becomes
	 * 22543100. A non-numeric value throws JSONException.
	 */
	private static GeoPoint getPoint(JSONObject item) throws JSONException {
		return new GeoPoint((int) (item.getDouble("StateBLat") * 1e6),
				(int) (item.getDouble("StateBLng") * 1e6));
	}

	/**
	 * The icon is chosen as in the older Main: alarm, then online and parked, then online and
	 * moving, then offline, turned by StateDirection.
	 */
	private void addMarker(JSONObject item, int index) throws JSONException {
		int imageType = 0;
		// Alarm text longer than one character gives type 3. An online car gives 1 when
		// StateParkingTime is set and 2 when it is empty, and an offline car stays at 0. An empty
		// StateDirection counts as 0.
		if (item.getString("StateAlarm").length() > 1) {
			imageType = 3;
		} else if (item.getBoolean("StateOnline")) {
			imageType = item.getString("StateParkingTime").length() != 0 ? 1 : 2;
		}
		int direction = 0;
		if (!item.getString("StateDirection").equals("")) {
			direction = item.getInt("StateDirection");
		}
		View v = getLayoutInflater().inflate(R.layout.map_item, null);
		((ImageView) v.findViewById(R.id.imageView_map_item))
				.setImageResource(CaseData.returnIconInt(direction, imageType));
		((TextView) v.findViewById(R.id.textView_map_item)).setText(
				item.getString("Car").length() == 0 ? item.getString("SN") : item.getString("Car"));
		// The index as text, read back by the default branch of onClick.
		v.setTag(String.valueOf(index));
		v.setOnClickListener(this);
		// Places the view's top-left corner 10dp left of and above the car's point.
		MapView.LayoutParams layoutParam = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
				getPoint(item), -dip2px(10), -dip2px(10), MapView.LayoutParams.TOP_LEFT);
		listOverlay.add(v);
		mMapView.addView(v, layoutParam);
	}

	private void clearMarkers() {
		for (int i = 0; i < listOverlay.size(); i++) {
			mMapView.removeView(listOverlay.get(i));
		}
		listOverlay.clear();
		// list is emptied together with the views, keeping the two lists in step; the popup is not
		// touched here.
		list.clear();
	}

	/**
	 * Opens (or moves) the popup over list[position] and centres the map on it.
	 */
	private void showDetail(int position) {
		try {
			JSONObject item = list.get(position);
			GeoPoint point = getPoint(item);
			// Remembered so the next poll can find the same car again.
			viewDevice = item.getInt("DeviceId");
			mTvPopTitle.setText(getPopTitle(item));
			popupText.setText(getViewText(item));
			String alarm = item.getString("StateAlarm");
			mTvPopAlarm.setText(alarm);
			// Shown under the same rule as the alarm icon: more than one character.
			mTvPopAlarm.setVisibility(alarm.length() > 1 ? View.VISIBLE : View.GONE);
			// A view can have only one parent, so an open popup is taken off before it is added at
			// the new point.
			if (popV) {
				mMapView.removeView(mPopupW);
			}
			MapView.LayoutParams layoutParam = new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
					point, MapView.LayoutParams.BOTTOM_CENTER);
			// Moves the popup up 10dp from its bottom-centre anchor at the car's point.
			layoutParam.y = -dip2px(10);
			mMapView.addView(mPopupW, layoutParam);
			popV = true;
			// Centring here is what makes an open popup follow its car on every poll.
			mMapController.setCenter(point);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void closeDetail() {
		if (popV) {
			mMapView.removeView(mPopupW);
		}
		popV = false;
		// With popV false, polls no longer re-place the popup; -1 marks that no car is shown.
		viewDevice = -1;
	}

	/**
	 * Fits every located device on screen; a single device is shown at zoom 15.
	 */
	private void showAllPoint() {
		// Needs at least one car; both callers check list.size() first.
		try {
			GeoPoint first = getPoint(list.get(0));
			// X holds latitudes and Y holds longitudes. For cars at 22.50,113.90 and 22.60,114.10,
			// the box runs from (22500000,113900000) to (22600000,114100000) and the centre is
			// (22550000,114000000).
			int minX = first.getLatitudeE6(), maxX = minX;
			int minY = first.getLongitudeE6(), maxY = minY;
			for (int i = 1; i < list.size(); i++) {
				GeoPoint p = getPoint(list.get(i));
				minX = Math.min(minX, p.getLatitudeE6());
				maxX = Math.max(maxX, p.getLatitudeE6());
				minY = Math.min(minY, p.getLongitudeE6());
				maxY = Math.max(maxY, p.getLongitudeE6());
			}
			if (list.size() == 1) {
				mMapController.setZoom(15);
			} else {
				mMapController.setZoom(mMapView.getZoomToBound(new GeoPoint(minX, minY),
						new GeoPoint(maxX, maxY)));
			}
			mMapController.setCenter(new GeoPoint((minX + maxX) / 2, (minY + maxY) / 2));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_right:
			// Refresh sends one extra request and refits the cars; the timer keeps its own
			// schedule.
			isFirstLoad = true;
			GetData();
			break;
		case R.id.button_location:
			// The location button closes the popup and fits all located cars again.
			closeDetail();
			if (list.size() > 0) {
				showAllPoint();
			}
			break;
		case R.id.button_zoomin:
			mMapController.setZoom(mMapView.getZoomLevel() + 1);
			// After each step, the button is disabled at the map's limit and the other button is
			// enabled again.
			findViewById(R.id.button_zoomin).setEnabled(mMapView.getZoomLevel() < mMapView.getMaxZoomLevel());
			findViewById(R.id.button_zoomout).setEnabled(true);
			break;
		case R.id.button_zoomout:
			mMapController.setZoom(mMapView.getZoomLevel() - 1);
			findViewById(R.id.button_zoomout).setEnabled(mMapView.getZoomLevel() > mMapView.getMinZoomLevel());
			findViewById(R.id.button_zoomin).setEnabled(true);
			break;
		case R.id.monitor_map_2d:
			mMapView.setSatellite(false);
			mIvMap2d.setSelected(true);
			mIvMapSlite.setSelected(false);
			break;
		case R.id.monitor_map_slite:
			mMapView.setSatellite(true);
			mIvMap2d.setSelected(false);
			mIvMapSlite.setSelected(true);
			break;
		default:
			// A car marker: its tag is its index in list.
			if (v.getTag() != null) {
				// Only marker views carry a tag, which is their index in list.
				showDetail(Integer.parseInt(v.getTag().toString()));
			}
			break;
		}
	}

	/**
	 * Car[Owner,Model], Car[Owner], Car[Model] or Car; SN when Car is empty.
	 */
	private String getPopTitle(JSONObject item) throws JSONException {
		// Example: Car A, CarOwner B and CarModel C give A[B,C]; with CarModel empty the title is
		// A[B].
		if (item.getString("Car").length() == 0) {
			return item.getString("SN");
		}
		String title = item.getString("Car");
		String owner = item.getString("CarOwner");
		String model = item.getString("CarModel");
		if (owner.length() > 0 && model.length() > 0) {
			title += "[" + owner + "," + model + "]";
		} else if (owner.length() > 0 || model.length() > 0) {
			title += "[" + owner + model + "]";
		}
		return title;
	}

	private String getViewText(JSONObject item) throws JSONException {
		String popText = "最后定位:" + item.getString("StateTime") + "\n";
		String carStatus = item.getString("StateCarStatus");
		// ACC开 becomes 启动怠慢 when StateSpeed is exactly "0" and 启动行驶 otherwise. ACC关 is only looked
		// for when ACC开 is absent, and it becomes 熄火.
		if (carStatus.indexOf("ACC开") != -1) {
			carStatus = carStatus.replace("ACC开",
					"0".equals(item.getString("StateSpeed")) ? "启动怠慢" : "启动行驶");
		} else if (carStatus.indexOf("ACC关") != -1) {
			carStatus = carStatus.replace("ACC关", "熄火");
		}
		popText += "车辆状态:" + carStatus + "\n";
		popText += "设备状态:" + item.getString("StateStatus") + "  速度:"
				+ item.getString("StateSpeed") + "km/h\n";
		popText += "更新时间:" + item.getString("StateUpdateTime");
		// The address and the reporting interval are added only when the reply has those keys.
		if (item.has("StateAddress")) {
			popText += "\n当前地址:" + item.getString("StateAddress");
		}
		if (item.has("State010Time")) {
			popText += "\n回传间隔: " + item.getString("State010Time") + "秒";
		}
		return popText;
	}

	private int dip2px(float dpValue) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 10dp at density 2.75 gives 28
		// rather than 27.
		return (int) (dpValue * getResources().getDisplayMetrics().density + 0.5f);
	}
}
