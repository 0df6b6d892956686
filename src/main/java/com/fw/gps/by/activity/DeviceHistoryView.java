/*
 * Replays a tracked device's recorded route on a map, with a play control that steps through the
 * recorded positions one at a time. onCreate wires the map and controls, then requests history
 * rows through WebService (either the five-kilometre query or the plain one). onWebServiceReceive
 * stores the rows in list, draws the route with drawLine and places start and end markers. The
 * seek bar's progress is the index into list, and each change calls moveToPoint to move the car
 * marker and popup. While play is checked, a thread started in onResume posts ticks to mhandler,
 * which advances the seek bar one row per tick.
 */
package com.fw.gps.by.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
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
import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.MyApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistoryView extends Activity implements
		com.fw.gps.util.WebService.WebServiceListener {
	private GraphicsOverlay graphicsOverlay;
	Drawable drawable;
	private MapView mMapView = null;
	private MapController mMapController = null;
	boolean isRequest = false;
	boolean isFirstLoc = true; // 是否首次定位
	/**
	 * Chooses which server query onCreate issues; the intent extra defaults to true, so the
	 * five-kilometre query runs unless the caller passes false.
	 */
	private boolean isLastFiveKilometers;
	/**
	 * History rows in server order; the seek bar's progress is used directly as an index into this
	 * list.
	 */
	private List<JSONObject> list;
	private Button button_back;
	private int deviceId;
	private String start;
	private String end;
	private ImageView mMark;
	private ImageView mMarkStart;
	private ImageView mMarkEnd;
	/**
	 * One parking-marker view per row index, created lazily by SetStartAndEnd(i, 3) and reused if
	 * the same row is marked again.
	 */
	private ImageView[] mMarkStop;

	private CheckBox checkBox_play;
	private SeekBar seekBar_play;
	private SeekBar seekBar_speed;
	private Thread playThread = null;
	/**
	 * True once a parking marker has been placed for the current stop, so one stop of any length
	 * gets only one marker; shared by drawLine and moveToPoint and cleared on any driving row.
	 */
	private boolean lastStopStatus = false;
	private MapView.LayoutParams geoLm;
	private MapView.LayoutParams geoLp;
	private TextView pop_textView;
	private boolean isFirst = true;
	/**
	 * Time of the first non-driving row of the current stop; the empty string means no stop is in
	 * progress.
	 */
	private String sFirstStopTime = "";
	private String sNowStopTime = "";
	private View mPopupW;
	/**
	 * True between onResume and onPause.
	 */
	private boolean AcvitityStart;

	/**
	 * Called when the activity is first created.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MyApplication app = MyApplication.getInstance();
		// The map manager lives on the application object and is created once, so reopening this
		// screen reuses it.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init(new MyApplication.MyGeneralListener());
		}
		deviceId = this.getIntent().getIntExtra("DeviceId", 0);
		start = this.getIntent().getStringExtra("start");
		end = this.getIntent().getStringExtra("end");
		isLastFiveKilometers = this.getIntent().getBooleanExtra(
				"isLastFiveKilometers", true);
		list = new LinkedList<JSONObject>();

		setContentView(R.layout.devicehistoryview);

		button_back = (Button) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		mPopupW = LayoutInflater.from(this).inflate(R.layout.pop_view, null);
		mMark = new ImageView(this);
		mMarkStart = new ImageView(this);
		mMarkEnd = new ImageView(this);
		pop_textView = (TextView) mPopupW.findViewById(R.id.textcache);
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mMapController = mMapView.getController();
		mMapView.getController().enableClick(true);
		mMapView.setBuiltInZoomControls(false);
		mMapView.showScaleControl(true);
		mMapController.setZoom(5);
		mMapController.setCenter(new GeoPoint(35915000, 112403500));
		// Each marker view is added to the map once here and hidden; later code only moves it by
		// updating its layout params and toggling visibility.
		mMapView.addView(mMark, new MapView.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER));
		mMark.setVisibility(View.GONE);
		mMapView.addView(mMarkStart, new MapView.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER));
		mMarkStart.setVisibility(View.GONE);
		mMapView.addView(mMarkEnd, new MapView.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER));
		mMarkEnd.setVisibility(View.GONE);

		mMapView.addView(mPopupW, new MapView.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER));
		mPopupW.setVisibility(View.GONE);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(10000);

		// The popup is only a text readout in this screen, so its info and navigation buttons are
		// hidden.
		mPopupW.findViewById(R.id.button_info).setVisibility(View.GONE);
		mPopupW.findViewById(R.id.button_navi).setVisibility(View.GONE);
		mMapView.refresh();

		checkBox_play = (CheckBox) findViewById(R.id.checkBox_play);
		checkBox_play
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						// Pressing play at the last row rewinds to row 0; the seek bar is disabled
						// while playing so the user cannot drag against the timer.
						if (checkBox_play.isChecked()) {
							if (seekBar_play.getProgress() >= seekBar_play
									.getMax()) {
								seekBar_play.setProgress(0);
							}
							seekBar_play.setEnabled(false);
						} else {
							seekBar_play.setEnabled(true);
						}
					}
				});
		seekBar_play = (SeekBar) findViewById(R.id.seekBar_play);
		seekBar_speed = (SeekBar) findViewById(R.id.seekBar_Speed);
		seekBar_speed.setProgress(50);
		seekBar_play
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar arg0, int progress,
							boolean arg2) {
						// Fires for both user drags and timer ticks, so every progress change
						// moves the marker and rewrites the popup.
						moveToPoint(progress);
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}
				});
		graphicsOverlay = new GraphicsOverlay(mMapView);
		mMapView.getOverlays().add(graphicsOverlay);

		findViewById(R.id.button_zoomin).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mMapController.setZoom(mMapView.getZoomLevel() + 1);
						// Zoom in and zoom out each re-enable the other button, and each disables
						// itself at the map's max or min zoom.
						if (mMapView.getZoomLevel() >= mMapView
								.getMaxZoomLevel()) {
							findViewById(R.id.button_zoomin).setEnabled(false);
						}
						findViewById(R.id.button_zoomout).setEnabled(true);
					}

				});
		findViewById(R.id.button_zoomout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						mMapController.setZoom(mMapView.getZoomLevel() - 1);
						if (mMapView.getZoomLevel() <= mMapView
								.getMinZoomLevel()) {
							findViewById(R.id.button_zoomout).setEnabled(false);
						}
						findViewById(R.id.button_zoomin).setEnabled(true);
					}

				});
		CheckBox chenkstyle = (CheckBox) findViewById(R.id.checkBox_maptype);
		chenkstyle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked()) {
							mMapView.setSatellite(true);
						} else {
							mMapView.setSatellite(false);
						}

					}
				});
		// Only one request is issued; its result arrives in onWebServiceReceive.
		if (isLastFiveKilometers) {
			GetData5km();
		} else {
			GetData();
		}
	}

	/**
	 * Map location overlay whose tap handler returns true, which marks every tap as handled.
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
	 * Builds the green route line from rows whose GPS and Drive fields are both "是", skipping a
	 * point identical to the previous one. Other rows are treated as stops: a stop that lasts at
	 * least 5 minutes gets one parking marker at the row where the threshold is reached. For
	 * example, non-driving rows at 10:00:00, 10:03:00 and 10:05:10 give gaps of 0, 3 and 5
	 * minutes, so the marker goes on the third row.
	 */
	public Graphic drawLine() {
		Geometry lineGeometry = new Geometry();
		List<GeoPoint> listline = new LinkedList<GeoPoint>();
		for (int i = 0; i < list.size(); i++) {
			try {
				String gps = list.get(i).getString("GPS");
				String drive = list.get(i).getString("Drive");
				if (gps.equals("是") && drive.equals("是")) {
					lastStopStatus = false;
					sFirstStopTime = "";
					sNowStopTime = "";
					// Degrees are scaled to the integer microdegrees GeoPoint takes, e.g. 39.9
					// becomes 39900000; the int cast truncates any finer fraction.
					GeoPoint gpoint = new GeoPoint(
							(int) (list.get(i).getDouble("BLat") * 1E6),
							(int) (list.get(i).getDouble("BLng") * 1E6));
					// Only consecutive duplicates are dropped; returning to an earlier point still
					// adds it.
					if (listline.size() > 0) {
						if (listline.get(listline.size() - 1).getLatitudeE6() != gpoint
								.getLatitudeE6()
								|| listline
										.get(listline.size() - 1)
										.getLongitudeE6() != gpoint
										.getLongitudeE6()) {
							listline.add(gpoint);
						}
					} else {
						listline.add(gpoint);
					}
				} else {
					// Rows with Drive "是" but GPS not "是" reach this branch and are neither drawn
					// nor counted as part of a stop.
					if (!drive.equals("是")) {
						if (sFirstStopTime.equals("")) {
							sFirstStopTime = list.get(i).getString("Time");
						}
						sNowStopTime = list.get(i).getString("Time");
						// Slashes become dashes so that compare_date can parse the times with its
						// "yyyy-MM-dd HH:mm:ss" pattern.
						sFirstStopTime = sFirstStopTime
								.replace("/", "-");
						sNowStopTime = sNowStopTime.replace("/",
								"-");
						long lms = DeviceHistoryView.compare_date(
								sFirstStopTime, sNowStopTime);
						// An unparseable time makes compare_date return 0, so that stop never
						// reaches the threshold.
						if (lms >= 5) {
							if (lastStopStatus == false) {
								lastStopStatus = true;
								SetStartAndEnd(i, 3);
							} else {
								lastStopStatus = true;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		GeoPoint[] lineGeoList = new GeoPoint[listline.size()];
		for (int i = 0; i < listline.size(); i++) {
			lineGeoList[i] = listline.get(i);
		}
		lineGeometry.setPolyLine(lineGeoList);
		Symbol lineSymbol = new Symbol();
		// Color is an inner class of Symbol, so it must be created through a Symbol instance; the
		// line is opaque RGB 0,255,51 with width 5.
		Symbol.Color lineColor = lineSymbol.new Color();
		lineColor.red = 0;
		lineColor.green = 255;
		lineColor.blue = 51;
		lineColor.alpha = 255;
		lineSymbol.setLineSymbol(lineColor, 5);
		return new Graphic(lineGeometry, lineSymbol);
	}

	/**
	 * Formats endDate minus nowDate as days, hours and minutes, dropping seconds. For example, a
	 * gap of 90,061,000 ms gives 1 day, 1 hour and 1 minute.
	 */
	public static String getDatePoor(Date endDate, Date nowDate) {

		long diff = endDate.getTime() - nowDate.getTime();
		long day = diff / (1000 * 60 * 60 * 24);
		long hour = (diff % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
		long min = ((diff % (1000 * 60 * 60 * 24)) % (1000 * 60 * 60))
				/ (1000 * 60);
		return day + "天" + hour + "小时" + min + "分钟";
	}

	public static long compare_date(String DATE1, String DATE2) {

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date dt1 = df.parse(DATE1);
			Date dt2 = df.parse(DATE2);
			long diff = dt2.getTime() - dt1.getTime();
			// Returns the whole minutes of the gap. For example, 10:00:00 to 11:07:30 gives 67, and
			// 10:00:00 to 10:04:59 gives 4.
			// Returns 0 when either string does not parse as "yyyy-MM-dd HH:mm:ss".
			return diff / (1000 * 60);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return 0;
	}

	@SuppressWarnings("deprecation")
	private void GetData5km() {
		list.clear();
		com.fw.gps.util.WebService ws = new com.fw.gps.util.WebService(this,
				0, true,
				"GetHistoryListBy5Km");
		HashMap<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("userId", AppData.GetInstance(this).getUserId());
		mapParams.put("loginId", AppData.GetInstance(this).getLoginId());
		mapParams.put("deviceId", deviceId);
		mapParams.put("km", 5);
		mapParams.put("startTime", start);
		mapParams.put("endTime", end);
		// One page of up to 10000 rows is requested; no code here asks for a second page.
		mapParams.put("pageindex", "1");
		mapParams.put("pagesize", "10000");
		ws.addWebServiceListener(this);
		ws.SyncGet(mapParams);
	}

	@SuppressWarnings("deprecation")
	private void GetData() {
		list.clear();
		com.fw.gps.util.WebService ws = new com.fw.gps.util.WebService(this,
				0, true,
				"GetHistoryListByDeviceId");
		HashMap<String, Object> mapParams = new HashMap<String, Object>();
		mapParams.put("userId", AppData.GetInstance(this).getUserId());
		mapParams.put("loginId", AppData.GetInstance(this).getLoginId());
		mapParams.put("deviceId", deviceId);
		mapParams.put("startTime", start);
		mapParams.put("endTime", end);
		mapParams.put("pageindex", "1");
		mapParams.put("pagesize", "10000");
		ws.addWebServiceListener(this);
		ws.SyncGet(mapParams);
	}

	@Override
	protected void onDestroy() {
		// Overlays are cleared before the map view is destroyed.
		mMapView.clearAnimation();
		mMapView.getOverlays().clear();
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		AcvitityStart = false;
		// Unchecking play and interrupting the timer thread stops playback; onResume creates a new
		// thread each time, so this interrupt is what ends the previous one.
		checkBox_play.setChecked(false);
		if (playThread != null) {
			playThread.interrupt();
		}
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		AcvitityStart = true;
		// The timer thread only posts empty messages, so the seek bar and map are changed solely
		// on the thread running mhandler.
		playThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						mhandler.sendEmptyMessage(0);
						// Tick delay is 2^(5·(100 − speed)/100) · 20 ms: speed 100 gives 20 ms,
						// the starting 50 gives about 113 ms, and 0 gives 640 ms.
						double ms = (100 - seekBar_speed.getProgress()) / 100.0;
						Thread.sleep((long) (Math.pow(2, ms * 5) * 20));
					}
				} catch (InterruptedException e) {
					// An interrupt during sleep exits the loop and ends the thread.
					e.printStackTrace();
				}

			}

		});
		playThread.start();
		mMapView.onResume();
		super.onResume();
	}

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
	 * Result 1 fills list from the "List" array. Result 1001 shows the server message, sets result
	 * code 1001 and finishes. Any other result shows the message. An empty list then ends the
	 * screen; otherwise the route and markers are drawn and playback is reset to row 0.
	 */
	@Override
	public void onWebServiceReceive(String method, int tag,
			String result) {
		try {
			org.json.JSONObject jsResult = new org.json.JSONObject(result);
			list.clear();
			if (jsResult.getInt("Result") == 1) {
				JSONArray jsList = jsResult.getJSONArray("List");
				final int listLength = jsList.length();
				for (int i = 0; i < listLength; i++) {
					JSONObject js = jsList.getJSONObject(i);
					list.add(js);
				}
			} else {
				if (jsResult.getInt("Result") == 1001) {
					Toast.makeText(this, jsResult.getString("Message"), 3000)
							.show();
					this.setResult(1001);
					finish();
				} else {
					Toast.makeText(this, jsResult.getString("Message"), 3000)
							.show();
				}
			}
			if (list.size() == 0) {
				Toast.makeText(this, "未获取到任何数据", 3000).show();
				finish();
			} else {
				graphicsOverlay.setData(drawLine());
				SetStartAndEnd(0, 1);
				SetStartAndEnd(list.size() - 1, 2);
				// Resetting isFirstLoc makes the next moveToPoint zoom to level 15 once before
				// following the track.
				isFirstLoc = true;
				seekBar_play.setProgress(0);
				// Max is the last index, so progress always stays a valid index into list.
				seekBar_play.setMax(list.size() - 1);
				mMapView.refresh();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Places a marker at row i: flag 1 is the start marker, 2 the end marker and 3 a parking
	 * marker for that row. A JSON error on the row leaves the marker unchanged.
	 */
	private void SetStartAndEnd(int i, int flag) {
		if (mMarkStop == null) {
			// The array is sized to list's size at the first call, and the first call happens only
			// after list has been filled.
			mMarkStop = new ImageView[list.size()];
		}
		try {
			GeoPoint gpoint = new GeoPoint(
					(int) (list.get(i).getDouble("BLat") * 1E6),
					(int) (list.get(i).getDouble("BLng") * 1E6));
			if (flag == 1) {
				Drawable dr = getResources().getDrawable(
						R.drawable.history_start);
				mMarkStart.setImageDrawable(dr);
				geoLm = (MapView.LayoutParams) mMarkStart.getLayoutParams();
				geoLm.x = 0;
				geoLm.y = 0;
				geoLm.point = gpoint;
				// The marker is offset by half its drawable's bounds width from the anchor point.
				geoLm.y += dr.getBounds().width() / 2;
				mMarkStart.setVisibility(View.VISIBLE);
				mMapView.updateViewLayout(mMarkStart, geoLm);
			} else if (flag == 2) {
				Drawable dr = getResources()
						.getDrawable(R.drawable.history_end);
				mMarkEnd.setImageDrawable(dr);
				geoLm = (MapView.LayoutParams) mMarkEnd.getLayoutParams();
				geoLm.x = 0;
				geoLm.y = 0;
				geoLm.point = gpoint;
				geoLm.y += dr.getBounds().width() / 2;
				mMarkEnd.setVisibility(View.VISIBLE);
				mMapView.updateViewLayout(mMarkEnd, geoLm);
			} else if (flag == 3) {
				if (list.size() > 0) {
					if (mMarkStop[i] == null) {
						mMarkStop[i] = new ImageView(this);
						mMapView.addView(mMarkStop[i], new MapView.LayoutParams(
								android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
								android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
								null, MapView.LayoutParams.BOTTOM_CENTER));
					}
					mMarkStop[i].setVisibility(View.GONE);
					Drawable dr = getResources().getDrawable(
							R.drawable.history_parking);
					mMarkStop[i].setImageDrawable(dr);
					geoLm = (MapView.LayoutParams) mMarkStop[i]
							.getLayoutParams();
					geoLm.x = 0;
					geoLm.y = 0;
					geoLm.point = gpoint;
					geoLm.y += dr.getBounds().width() / 2;
					mMarkStop[i].setVisibility(View.VISIBLE);
					mMapView.updateViewLayout(mMarkStop[i], geoLm);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Centres the map on row i and shows the car marker and popup for it. Driving rows with GPS
	 * use a direction icon; non-driving rows reuse the drawLine stop rule (at least 5 minutes) to
	 * pick the parking icon and place a parking marker. An empty list does nothing.
	 */
	private void moveToPoint(int i) {
		if (list.size() > 0) {
			if (isFirstLoc) {
				mMapController.setZoom(15);
				isFirstLoc = false;
			}
			try {
				GeoPoint gpoint = new GeoPoint(
						(int) (list.get(i).getDouble("BLat") * 1E6),
						(int) (list.get(i).getDouble("BLng") * 1E6));
				mMapController.setCenter(gpoint);
				int hSize = 2;
				// An Alarm text longer than one character selects the size-3 variant passed to
				// CaseData.returnIconInt; otherwise 2 is used.
				if (list.get(i).getString("Alarm").length() <= 1) {
					hSize = 2;
				} else {
					hSize = 3;
				}
				String sDrive = list.get(i).getString("Drive");
				list.get(i).getString("Speed");
				String gps = list.get(i).getString("GPS");
					Drawable dr = null;
					if (gps.equals("是") && sDrive.equals("是")) {
						lastStopStatus = false;
						sFirstStopTime = "";
						sNowStopTime = "";
						dr = getResources()
								.getDrawable(
										CaseData
												.returnIconInt(
														list.get(i).getInt(
																"Direction"),
														hSize));
					} else if (!sDrive.equals("是")) {
						// The first non-driving row reached in playback is marked as parking
						// immediately, without the 5-minute wait.
						if (isFirst) {
							isFirst = false;
							lastStopStatus = false;
							SetStartAndEnd(i, 3);
							dr = getResources().getDrawable(
									R.drawable.history_parking);
						} else {
							// Stop timing state is shared with drawLine, which runs first on the
							// same fields, and is cleared whenever a driving row is shown.
							if (sFirstStopTime.equals("")) {
								sFirstStopTime = list.get(i).getString("Time");
							}
							sNowStopTime = list.get(i).getString("Time");
							sFirstStopTime = sFirstStopTime
									.replace("/", "-");
							sNowStopTime = sNowStopTime.replace("/",
									"-");
							long lms = DeviceHistoryView.compare_date(
									sFirstStopTime, sNowStopTime);
							if (lms >= 5) {
								if (lastStopStatus == false) {
									lastStopStatus = true;
									SetStartAndEnd(i, 3);
									dr = getResources().getDrawable(
											R.drawable.history_parking);
								} else {
									lastStopStatus = true;
								}
							}
						}
					}
					// dr stays null for GPS-less driving rows and for stops still under 5 minutes,
					// and then the offsets below are skipped.
					mMark.setImageDrawable(dr);
					geoLm = (MapView.LayoutParams) mMark.getLayoutParams();
					geoLm.x = 0;
					geoLm.y = 0;
					geoLm.point = gpoint;
					if (dr != null) {
						geoLm.y += dr.getBounds().width() / 2;
					}
					mPopupW.setVisibility(View.VISIBLE);
					mMapView.updateViewLayout(mMark, geoLm);
					// The popup is anchored at the same point as the car marker, offset the other
					// way by half the icon width.
					geoLp = (MapView.LayoutParams) mPopupW.getLayoutParams();
					geoLp.x = 0;
					geoLp.y = 0;
					geoLp.point = gpoint;
					if (dr != null) {
						geoLp.y -= dr.getBounds().width() / 2;
					}
				String str = "定位时间:"
						+ list.get(i).getString("Time") + "\n";
				str += "车辆状态:"
						+ list.get(i).getString("Status") + "  速度:"
						+ list.get(i).getString("Speed") + "km/h\n";
				// When the Alarm field has more than one character, str is reassigned here rather
				// than appended.
				if (list.get(i).getString("Alarm").length() > 1) {
					str = "车辆报警:"
							+ list.get(i).getString("Alarm") + "\n";
				}
				str += "记录时间:"
						+ list.get(i).getString("CreateTime") + "\n";
				pop_textView.setText(str);
				mMark.setVisibility(View.VISIBLE);
				mMapView.updateViewLayout(mPopupW, geoLp);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created as an activity field, so the Handler is bound to the thread that creates the
	 * activity. Each tick advances the seek bar by one while play is checked, and unchecks play at
	 * the last row.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (checkBox_play.isChecked()) {
					if (seekBar_play.getProgress() < seekBar_play.getMax()) {
						// This setProgress call triggers onProgressChanged, which calls
						// moveToPoint for the new row.
						seekBar_play.setProgress(seekBar_play.getProgress() + 1);
					} else {
						checkBox_play.setChecked(false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
}
