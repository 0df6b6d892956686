/*
 * Collects vehicle and wiring details for one device installation, stores up to five photos on a
 * FastDFS storage server, and submits the form to a web service. onCreate reads the device id, the
 * serial number and any preset service dates from the launching Intent. It then starts a
 * background thread that connects the FastDFS client and registers a local receiver for images
 * picked in DeviceSelectImage. A camera photo comes back through onActivityResult, is shrunk by
 * resizeImage and uploaded on a worker thread; a picked image arrives by broadcast and is uploaded
 * without resizing. Either way mHandler receives the outcome on the main thread and relabels that
 * slot's buttons, and the file ids collected this way are joined into ImagesPath when Save passes
 * validation.
 */
package com.fw.gps.by.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.csource.common.MyException;
import org.csource.common.NameValuePair;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for its own submit call. Work runs through view listeners,
 * onActivityResult, mReceiver and mHandler, all on the main thread, except the FastDFS connect and
 * upload runnables, which run on their own threads.
 */
public class DeviceInstallation extends Activity implements WebService.WebServiceListener
{
	/**
	 * Sizes and file name used by resizeImage. Every resize writes to this one file name inside
	 * the source photo's folder, so each resize replaces the output of the one before.
	 */
	public static final int RESIZE_IMAGE_WIDTH = 320;
	public static final int RESIZE_IMAGE_HEIGHT = 480;
	public static final String RESIZE_IMAGE_FILENAME = "tempBykjload.jpg";
	/**
	 * onCreate sets these from Intent extras or from today; after that, the date pickers replace
	 * startTime and endTime.
	 */
	private Date startTime;
	private Date endTime;
	private Date installTime;
	/**
	 * One pattern serves both for parsing the serviceStart and serviceEnd extras and for the text
	 * sent as startDate, endDate and installDate, so the extras must use the same yyyy/MM/dd
	 * layout.
	 */
	SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * Read from the Intent with a default of 0 and sent unchanged as deviceId; deviceSN is only
	 * shown and used as the prefix of photo file names.
	 */
	private int deviceId;
	private String deviceSN;
	private EditText editText_car;
	private EditText editText_carowner;
	private EditText editText_carbrand;
	private EditText editText_carmodel;
	private EditText editText_carcolor;
	private EditText editText_saleman;
	private Spinner spinner_servicetype;
	private EditText editText_servicestart;
	private EditText editText_serviceend;
	private EditText editText_installdate;
	private EditText editText_installAcc;
	private EditText editText_installAnode;
	private EditText editText_installCathode;
	private EditText editText_installPump;
	private EditText editText_installAccLocation;
	private EditText editText_installAnodeLocation;
	private EditText editText_installCathodeLocation;
	private EditText editText_installPumpLocation;
	private EditText editText_installPlace;
	private EditText editText_installPlaceMark;
	private TextView textView_deviceSN;
	/**
	 * Each picker opens on its calendar's current day, so these calendars must be synced to the
	 * matching Date before the user can tap a field.
	 */
	private Calendar startCalendar = Calendar.getInstance();
	private Calendar endCalendar = Calendar.getInstance();
	private Calendar installCalendar = Calendar.getInstance();
	/**
	 * Defaults to true. When true the wiring section is visible and all eight of its fields are
	 * required; when false the section is hidden and a fixed pair is sent for every wiring key.
	 */
	private boolean isDisappear;
	private LinearLayout linearLayout_onlineupdate;
	private LinearLayout linearLayout_servicetype;
	/**
	 * Request codes for the camera intents; onActivityResult maps each code to one of the five
	 * photo slots.
	 */
	private static final int TAKE_PHOTO_DEVICE_SN_RESULT = 10001;
	private static final int TAKE_PHOTO_CAR_NAME_RESULT = 10002;
	private static final int TAKE_PHOTO_INSTALL_PLACE_RESULT = 10003;
	private static final int TAKE_PHOTO_NETWORK_NUM_RESULT = 10004;
	private static final int TAKE_PHOTO_OTHER_PIC_RESULT = 10005;

	/**
	 * Local paths for the five photo slots. A capture sets the slot to a new file under
	 * Main.cameraPath and onActivityResult then swaps in the resized copy; a pick sets it from the
	 * broadcast. mHandler deletes the file at this path once the upload ends.
	 */
	private String deviceSNImgFileName;
	private String carNameImgFileName;
	private String carInstallPlaceImgFileName;
	private String carNetworkNumImgFileName;
	private String carOtherImgFileName;

	/**
	 * Holds resizeImage's result just long enough to check it for null before it replaces a slot's
	 * path.
	 */
	private String tempImgFileName;

	/**
	 * Capture buttons; mHandler changes their text to show whether that slot's last upload came
	 * from the camera.
	 */
	private Button deviceIdCamera;
	private Button carNameCamera;
	private Button carInstallPlaceCamera;
	private Button carNetworkNumCamera;
	private Button carOtherPicCamera;

	/**
	 * Pick buttons that open DeviceSelectImage; mHandler changes their text when a picked image
	 * has been uploaded.
	 */
	private Button deviceIdViewImg;
	private Button carNameViewImg;
	private Button carInstallPlaceViewImg;
	private Button carNetworkNumViewImg;
	private Button carOtherPicViewImg;

	private static final int SELECT_IMG_DEVICE_ID_RESULT = 20001;
	private static final int SELECT_IMG_CAR_NAME_RESULT = 20002;
	private static final int SELECT_IMG_INSTALL_PLACE_RESULT = 20003;
	private static final int SELECT_IMG_NETWORK_NUM_RESULT = 20004;
	private static final int SELECT_IMG_OTHER_PIC_RESULT = 20005;

	/**
	 * Shown only while a camera photo is being resized and uploaded; picked-image uploads run
	 * without it.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Set by initClient on a background thread; until that finishes, mClient is null and
	 * upLoadFile returns null.
	 */
	private StorageClient1 mClient;
	private TrackerServer mTrackerServer;
	/**
	 * Set to true by the camera path and to false by mReceiver. mHandler reads it to decide
	 * between dismissing the dialog with a toast and sending a result broadcast.
	 */
	private boolean uploadType = false;

	/**
	 * These type numbers serve three roles: the msg.what posted on success, negated for failure
	 * (-1 to -5), and the type value carried in the incoming and outgoing broadcasts.
	 */
	private static final int UPLOAD_TYPE_DEVICE_ID_RESULT = 1;
	private static final int UPLOAD_TYPE_CAR_NAME_RESULT = 2;
	private static final int UPLOAD_TYPE_INSTALL_PLACE_RESULT = 3;
	private static final int UPLOAD_TYPE_NETWORK_NUM_RESULT = 4;
	private static final int UPLOAD_TYPE_OTHER_PIC_RESULT = 5;

	/**
	 * FastDFS file ids, one per slot. Each stays null until its upload succeeds; the upload
	 * runnables write them on worker threads, and the Save click reads them on the main thread.
	 */
	private String deviceIdImgFileId;
	private String carNameImgFileId;
	private String carInstallPlaceImgFileId;
	private String carNetworkNumImgFileId;
	private String carOtherImgFileId;
	private final static String TAKE_PHOTO_PATH = "/DCIM/Camera";
	/**
	 * Passed to ClientGlobal.init, which loads the tracker settings from this file before any
	 * connection is made.
	 */
	private static final String conf_filename = "bykj_fdfs_client.conf";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deviceinstallation);

		// The dialog cannot be cancelled, so it stays up until mHandler dismisses it when a camera
		// upload succeeds or fails.
		mProgressDialog = new ProgressDialog(DeviceInstallation.this);
		mProgressDialog.setMessage("正在保存图片");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
		deviceId = getIntent().getIntExtra("DeviceId", 0);
		deviceSN = getIntent().getStringExtra("DeviceSN");

		// Connects to FastDFS off the main thread because tracker.getConnection opens a network
		// socket. A photo taken before this thread assigns mClient gets a null id and takes the
		// failure path.
		new Thread(initClientRunnable).start();

		// Registered before any pick can happen so that images coming back from DeviceSelectImage
		// get uploaded; onDestroy unregisters the receiver.
		registerBroadcast();

		linearLayout_onlineupdate = (LinearLayout) findViewById(R.id.linearLayout_onlineupdate);

		isDisappear = getIntent().getBooleanExtra("isDisappear", true);
		if (isDisappear) {
			linearLayout_onlineupdate.setVisibility(View.VISIBLE);
		} else {
			linearLayout_onlineupdate.setVisibility(View.GONE);
		}

		// Leaves without saving; photos already uploaded stay on the storage server.
		findViewById(R.id.button_back)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						finish();
					}
				});

		findViewById(R.id.button_save)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Checks run in a fixed order and stop at the first failure with a single
						// toast: plate empty, plate format, owner empty, owner format, brand,
						// model, color, then the wiring fields when isDisappear is set, and
						// install place last. Salesman, install place mark and photos are
						// optional.
						if (editText_car.getText().toString().trim().length() == 0) {
							Toast.makeText(DeviceInstallation.this, "请输入车牌号码",
									Toast.LENGTH_SHORT).show();
						} else if (editText_car.getText().toString().trim()
								.length() != 0
								&& !isPlateNumber(editText_car.getText()
										.toString().trim())) {
							Toast.makeText(DeviceInstallation.this,
									"您输入的车牌号码有错，请重新输入", Toast.LENGTH_SHORT).show();
						} else if (editText_carowner.getText().toString().trim()
								.length() == 0) {
							Toast.makeText(DeviceInstallation.this, "请输入车主姓名",
									Toast.LENGTH_SHORT).show();
						} else if (editText_carowner.getText().toString().trim()
								.length() != 0
								&& !isName(editText_carowner.getText()
										.toString().trim())) {
							Toast.makeText(DeviceInstallation.this,
									"请输入正确的姓名", Toast.LENGTH_SHORT).show();
						} else if (editText_carbrand.getText().toString()
								.trim().length() == 0) {
							Toast.makeText(DeviceInstallation.this, "请输入车辆品牌",
									Toast.LENGTH_SHORT).show();
						} else if (editText_carmodel.getText().toString()
								.trim().length() == 0) {
							Toast.makeText(DeviceInstallation.this, "请输入车辆型号",
									Toast.LENGTH_SHORT).show();
						} else if (editText_carcolor.getText().toString()
								.trim().length() == 0) {
							Toast.makeText(DeviceInstallation.this, "请输入车辆颜色",
									Toast.LENGTH_SHORT).show();
						} else if (isDisappear) {
							// In the wiring branch each color is checked before its location, in
							// the order Acc, pump, anode, cathode, and install place comes after
							// all eight.
							if (editText_installAcc.getText().toString().trim()
									.length() == 0) {
								Toast.makeText(DeviceInstallation.this,
										"请输入Acc线颜色", Toast.LENGTH_SHORT).show();
							} else if (editText_installAccLocation.getText()
									.toString().trim().length() == 0) {
								Toast.makeText(DeviceInstallation.this,
										"请输入Acc线位置", Toast.LENGTH_SHORT).show();
							} else if (editText_installPump.getText()
									.toString().trim().length() == 0) {
								Toast.makeText(DeviceInstallation.this,
										"请输入油泵线颜色", Toast.LENGTH_SHORT).show();
							} else if (editText_installPumpLocation.getText()
									.toString().trim().length() == 0) {
								Toast.makeText(DeviceInstallation.this,
										"请输入油泵线位置", Toast.LENGTH_SHORT).show();
							} else if (editText_installAnode.getText()
									.toString().trim().length() == 0) {
								Toast.makeText(DeviceInstallation.this,
										"请输入电源正极颜色", Toast.LENGTH_SHORT).show();
							} else if (editText_installAnodeLocation.getText()
									.toString().trim().length() == 0) {
								Toast.makeText(DeviceInstallation.this,
										"请输入电源正极位置", Toast.LENGTH_SHORT).show();
							} else if (editText_installCathode.getText()
									.toString().trim().length() == 0) {
								Toast.makeText(DeviceInstallation.this,
										"请输入电源负极颜色", Toast.LENGTH_SHORT).show();
							} else if (editText_installCathodeLocation
									.getText().toString().trim().length() == 0) {
								Toast.makeText(DeviceInstallation.this,
										"请输入电源负极位置", Toast.LENGTH_SHORT).show();
							} else if (editText_installPlace.getText()
									.toString().trim().length() == 0) {
								Toast.makeText(DeviceInstallation.this,
										"请输入主机安装位置", Toast.LENGTH_SHORT).show();
							} else {
								// The request is built only once every check has passed. The
								// listener is added before SyncGet so that the reply reaches
								// onWebServiceReceive.
								WebService ws = new WebService(
										DeviceInstallation.this, 0, true,
										"DeviceInstallation");
								HashMap<String, Object> hashMap = new HashMap<String, Object>();
								hashMap.put("userId",
										AppData.GetInstance(
												DeviceInstallation.this)
												.getUserId());
								hashMap.put("loginId",
										AppData.GetInstance(
												DeviceInstallation.this)
												.getLoginId());
								hashMap.put("deviceId", deviceId);
								hashMap.put("carName",
										editText_car.getText().toString()
												.trim());
								hashMap.put("brand", editText_carbrand.getText()
										.toString().trim());
								hashMap.put("model", editText_carmodel.getText()
										.toString().trim());
								hashMap.put("color", editText_carcolor.getText()
										.toString().trim());
								hashMap.put("owner", editText_carowner.getText()
										.toString().trim());
								hashMap.put("salesmanName",
										editText_saleman.getText().toString()
												.trim());
								// Sends the spinner position, 0 or 1, not its label. The spinner
								// row is hidden in onCreate, so this comes from the Intent preset
								// or the default first position.
								hashMap.put("serviceType",
										spinner_servicetype
												.getSelectedItemPosition());
								// The dates are sent as the text shown in the fields, already
								// formatted by sdfdate, rather than as the Date fields.
								hashMap.put("startDate",
										editText_servicestart.getText()
												.toString().trim());
								hashMap.put("endDate",
										editText_serviceend.getText()
												.toString().trim());
								hashMap.put("installDate",
										editText_installdate.getText()
												.toString().trim());
								isDisappear = getIntent().getBooleanExtra(
										"isDisappear", true);
								if (isDisappear) {
									// Each wiring value is the color and the location joined by
									// one comma. For example, a color red with a location fuse box
									// becomes red,fuse box.
									hashMap.put("installAcc",
											editText_installAcc.getText()
													.toString().trim()
													+ ","
													+ editText_installAccLocation
															.getText()
															.toString().trim());
									hashMap.put("installPump",
											editText_installPump.getText()
													.toString().trim()
													+ ","
													+ editText_installPumpLocation
															.getText()
															.toString().trim());
									hashMap.put("installAnode",
											editText_installAnode.getText()
													.toString().trim()
													+ ","
													+ editText_installAnodeLocation
															.getText()
															.toString().trim());
									hashMap.put(
											"installCathode",
											editText_installCathode.getText()
													.toString().trim()
													+ ","
													+ editText_installCathodeLocation
															.getText()
															.toString().trim());
								} else {
									// With the section hidden, the same fixed color,location pair
									// goes into all four wiring keys, so the server always
									// receives every key.
									hashMap.put("installAcc", "黑色,默认");
									hashMap.put("installPump", "黑色,默认");
									hashMap.put("installAnode", "黑色,默认");
									hashMap.put("installCathode", "黑色,默认");
								}
								hashMap.put("installPlace", editText_installPlace.getText().toString().trim());
								hashMap.put("installPlaceMark",
										editText_installPlaceMark.getText().toString().trim());
								
								// Builds one string from the slots that have ids, in a fixed
								// order. For example, ids a for the device photo and b for install
								// place give Devic:a,Place:b, with a trailing comma; with no
								// photos an empty string is sent.
								String imgUploadResult = "";
								if (deviceIdImgFileId != null) {
									imgUploadResult += "Devic:" + deviceIdImgFileId + ",";
								}
								if (carNameImgFileId != null) {
									imgUploadResult += "VeNumber:" + carNameImgFileId + ",";
								}
								if (carInstallPlaceImgFileId != null) {
									imgUploadResult += "Place:" + carInstallPlaceImgFileId + ",";
								}
								if (carNetworkNumImgFileId != null) {
									imgUploadResult += "TableId:" + carNetworkNumImgFileId + ",";
								}
								if (carOtherImgFileId != null) {
									imgUploadResult += "Other:" + carOtherImgFileId + ",";
								}
								
								if (imgUploadResult != null) {
									hashMap.put("ImagesPath", imgUploadResult);
								}
								
								ws.addWebServiceListener(DeviceInstallation.this);
								ws.SyncGet(hashMap);
							}
						} else if (editText_installPlace.getText().toString()
								.trim().length() == 0) {
							Toast.makeText(DeviceInstallation.this,
									"请输入主机安装位置", Toast.LENGTH_SHORT).show();
						} else {
							// Same request as the wiring branch, with the same keys, so the server
							// receives one shape in both cases.
							WebService ws = new WebService(DeviceInstallation.this, 0, true, "DeviceInstallation");
							HashMap<String, Object> hashMap = new HashMap<String, Object>();
							hashMap.put("userId", AppData.GetInstance(DeviceInstallation.this).getUserId());
							hashMap.put("loginId", AppData.GetInstance(DeviceInstallation.this).getLoginId());
							hashMap.put("deviceId", deviceId);
							hashMap.put("carName", editText_car.getText().toString().trim());
							hashMap.put("brand", editText_carbrand.getText().toString().trim());
							hashMap.put("model", editText_carmodel.getText().toString().trim());
							hashMap.put("color", editText_carcolor.getText().toString().trim());
							hashMap.put("owner", editText_carowner.getText().toString().trim());
							hashMap.put("salesmanName", editText_saleman.getText().toString().trim());
							hashMap.put("serviceType", spinner_servicetype.getSelectedItemPosition());
							hashMap.put("startDate", editText_servicestart.getText().toString().trim());
							hashMap.put("endDate", editText_serviceend.getText().toString().trim());
							hashMap.put("installDate", editText_installdate.getText().toString().trim());
							
							// Re-reads the flag from the Intent, so the wiring keys follow the
							// launch extra even though the validation branch was chosen by the
							// field.
							isDisappear = getIntent().getBooleanExtra("isDisappear", true);
							
							if (isDisappear) {
								hashMap.put("installAcc", editText_installAcc.getText().toString().trim() + "," + editText_installAccLocation.getText().toString().trim());
								hashMap.put("installPump", editText_installPump.getText().toString().trim() + "," + editText_installPumpLocation.getText().toString().trim());
								hashMap.put("installAnode", editText_installAnode.getText().toString().trim() + "," + editText_installAnodeLocation.getText().toString().trim());
								hashMap.put("installCathode", editText_installCathode.getText().toString().trim() + "," + editText_installCathodeLocation.getText().toString().trim());
							} else {
								hashMap.put("installAcc", "黑色,默认");
								hashMap.put("installPump", "黑色,默认");
								hashMap.put("installAnode", "黑色,默认");
								hashMap.put("installCathode", "黑色,默认");
							}
							
							hashMap.put("installPlace", editText_installPlace.getText().toString().trim());
							hashMap.put("installPlaceMark", editText_installPlaceMark.getText().toString().trim());
							
							// Uses the same label:id, format and slot order as the wiring branch.
							String imgUploadResult = "";
							if (deviceIdImgFileId != null) {
								imgUploadResult += "Devic:" + deviceIdImgFileId + ",";
							}
							if (carNameImgFileId != null) {
								imgUploadResult += "VeNumber:" + carNameImgFileId + ",";
							}
							if (carInstallPlaceImgFileId != null) {
								imgUploadResult += "Place:" + carInstallPlaceImgFileId + ",";
							}
							if (carNetworkNumImgFileId != null) {
								imgUploadResult += "TableId:" + carNetworkNumImgFileId + ",";
							}
							if (carOtherImgFileId != null) {
								imgUploadResult += "Other:" + carOtherImgFileId + ",";
							}

							if (imgUploadResult != null) {
								hashMap.put("ImagesPath", imgUploadResult);
							}
							ws.addWebServiceListener(DeviceInstallation.this);
							ws.SyncGet(hashMap);
						}
					}
				});

		// Shows the serial number passed in the Intent; it is display only and is never sent with
		// the form.
		textView_deviceSN = (TextView) findViewById(R.id.editText_deviceSN);
		textView_deviceSN.setText(deviceSN);
		editText_car = (EditText) findViewById(R.id.editText_car);
		editText_carowner = (EditText) findViewById(R.id.editText_carowner);
		editText_carbrand = (EditText) findViewById(R.id.editText_carbrand);
		editText_carmodel = (EditText) findViewById(R.id.editText_carmodel);
		editText_carcolor = (EditText) findViewById(R.id.editText_carcolor);
		editText_saleman = (EditText) findViewById(R.id.editText_saleman);
		spinner_servicetype = (Spinner) findViewById(R.id.spinner_servicetype);
		editText_servicestart = (EditText) findViewById(R.id.editText_servicestart);
		editText_serviceend = (EditText) findViewById(R.id.editText_serviceend);
		editText_installdate = (EditText) findViewById(R.id.editText_installdate);
		editText_installAcc = (EditText) findViewById(R.id.editText_installAcc);
		editText_installAnode = (EditText) findViewById(R.id.editText_installAnode);
		editText_installCathode = (EditText) findViewById(R.id.editText_installCathode);
		editText_installPump = (EditText) findViewById(R.id.editText_installPump);
		editText_installAccLocation = (EditText) findViewById(R.id.editText_installAccLocation);
		editText_installAnodeLocation = (EditText) findViewById(R.id.editText_installAnodeLocation);
		editText_installCathodeLocation = (EditText) findViewById(R.id.editText_installCathodeLocation);
		editText_installPumpLocation = (EditText) findViewById(R.id.editText_installPumpLocation);
		editText_installPlace = (EditText) findViewById(R.id.editText_installPlace);
		editText_installPlaceMark = (EditText) findViewById(R.id.editText_installPlaceMark);
		// Labels for the two service types; the request carries the index of the chosen label.
		String[] serviceType = { "租用", "买断" };
		ArrayAdapter<String> adapterServiceType = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, serviceType);
		spinner_servicetype.setAdapter(adapterServiceType);
		// An exact match with the first label selects position 0, and any other non-empty value
		// selects position 1.
		if (getIntent().getStringExtra("serviceType") != null && getIntent().getStringExtra("serviceType").length() > 0) {
			if (getIntent().getStringExtra("serviceType").equals("租用")) {
				spinner_servicetype.setSelection(0);
			} else {
				spinner_servicetype.setSelection(1);
			}
		}
		// Hides the service type row, so the user cannot change the preset value.
		linearLayout_servicetype = (LinearLayout)findViewById(R.id.linearLayout_servicetype);
		linearLayout_servicetype.setVisibility(View.GONE);
		// A preset start date locks the field. Without one, the start date is today and stays
		// editable.
		if (getIntent().getStringExtra("serviceStart") != null && getIntent().getStringExtra("serviceStart").length() > 0) {
			try {
				startTime = sdfdate.parse(getIntent().getStringExtra("serviceStart"));
				editText_servicestart.setEnabled(false);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			startTime = new Date();
			editText_servicestart.setEnabled(true);
		}
		// A preset end date also locks its field, and endCalendar is synced here so that the
		// picker would open on that date.
		if (getIntent().getStringExtra("serviceEnd") != null && getIntent().getStringExtra("serviceEnd").length() > 0) {
			try {
				endTime = sdfdate.parse(getIntent().getStringExtra("serviceEnd"));
				endCalendar.setTime(endTime);
				editText_serviceend.setEnabled(false);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			//默认结束日期设置为一年后当月的最后一天
			endTime = new Date();
			// For a start in month M, adding a year and then a month lands in month M+1 of the
			// next year; setting day 1 and stepping back one day gives the last day of month M
			// next year. Any clamping from adding a month to a late day does no harm because the
			// day is reset to 1.
			endCalendar.setTime(endTime);
			endCalendar.add(Calendar.YEAR, 1);
			endCalendar.add(Calendar.MONTH, 1);
			endCalendar.set(Calendar.DAY_OF_MONTH, 1);
			endCalendar.add(Calendar.DAY_OF_MONTH, -1);
			endTime = endCalendar.getTime();
			editText_serviceend.setEnabled(true);
		}
		// The install date is always today and cannot be edited or clicked.
		installTime = new Date();
		editText_servicestart.setText(sdfdate.format(startTime));
		// Making the field unfocusable means a tap fires the click listener, which opens a date
		// picker instead of the keyboard.
		editText_servicestart.setCursorVisible(false);
		editText_servicestart.setFocusable(false);
		editText_servicestart.setFocusableInTouchMode(false);
		editText_servicestart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DatePickerDialog(DeviceInstallation.this,
						new DatePickerDialog.OnDateSetListener() {
							// monthOfYear is zero-based like Calendar.MONTH, so it is stored
							// without adjustment; the new date replaces both startTime and the
							// shown text.
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								startCalendar.set(Calendar.YEAR, year);
								startCalendar.set(Calendar.MONTH, monthOfYear);
								startCalendar.set(Calendar.DAY_OF_MONTH,
										dayOfMonth);
								startTime = startCalendar.getTime();
								editText_servicestart.setText(sdfdate
										.format(startTime));
							}
						}, startCalendar.get(Calendar.YEAR), startCalendar
								.get(Calendar.MONTH), startCalendar
								.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		// Syncs startCalendar to startTime so that the first picker opens on the preset date or
		// today. It runs after startTime is set and before any click can arrive.
		startCalendar.setTime(startTime);

		editText_serviceend.setText(sdfdate.format(endTime));
		editText_serviceend.setCursorVisible(false);
		editText_serviceend.setFocusable(false);
		editText_serviceend.setFocusableInTouchMode(false);
		editText_serviceend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DatePickerDialog(DeviceInstallation.this,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								endCalendar.set(Calendar.YEAR, year);
								endCalendar.set(Calendar.MONTH, monthOfYear);
								endCalendar.set(Calendar.DAY_OF_MONTH,
										dayOfMonth);
								endTime = endCalendar.getTime();
								editText_serviceend.setText(sdfdate
										.format(endTime));
							}
						}, endCalendar.get(Calendar.YEAR), endCalendar
								.get(Calendar.MONTH), endCalendar
								.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		editText_installdate.setText(sdfdate.format(installTime));
		editText_installdate.setCursorVisible(false);
		editText_installdate.setFocusable(false);
		editText_installdate.setFocusableInTouchMode(false);
		editText_installdate.setClickable(false);
		// Kept in step with installTime, although no picker is attached to the install field.
		installCalendar.setTime(installTime);

		deviceIdCamera = (Button) findViewById(R.id.device_id_camera);
		carNameCamera = (Button) findViewById(R.id.car_name_camera);
		carInstallPlaceCamera = (Button) findViewById(R.id.car_install_place_camera);
		carNetworkNumCamera = (Button) findViewById(R.id.car_network_num_camera);
		carOtherPicCamera = (Button) findViewById(R.id.car_other_photo_camera);

		deviceIdCamera
		.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checks storage first, then Main.cameraPath. The new path is stored in the slot
				// field before launch, because onActivityResult finds the captured file only
				// through that field.
				if (getSDstate()) {
					if (Main.cameraPath == null) {
						Toast.makeText(DeviceInstallation.this,
								"拍照路径设置为空，请先设置拍照路径。",
								Toast.LENGTH_SHORT)
								.show();
					} else {
						// The camera writes its full-size image to this path through EXTRA_OUTPUT;
						// onActivityResult later resizes it.
						deviceSNImgFileName = createPictureName();
						Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						i.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(createPictureFile(deviceSNImgFileName)));
						startActivityForResult(i, TAKE_PHOTO_DEVICE_SN_RESULT);
					}
				}
			}
		});

		carNameCamera
		.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getSDstate()) {
					if (Main.cameraPath == null) {
						Toast.makeText(DeviceInstallation.this,
								"拍照路径设置为空，请先设置拍照路径。",
								Toast.LENGTH_SHORT)
								.show();
					} else {
						// Same flow as the device photo, for the plate slot.
						carNameImgFileName = createPictureName();
						Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						i.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(createPictureFile(carNameImgFileName)));
						startActivityForResult(i, TAKE_PHOTO_CAR_NAME_RESULT);
					}
				}
			}
		});

		carInstallPlaceCamera
		.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getSDstate()) {
					if (Main.cameraPath == null) {
						Toast.makeText(DeviceInstallation.this,
								"拍照路径设置为空，请先设置拍照路径。",
								Toast.LENGTH_SHORT)
								.show();
					} else {
						// Same flow, for the install place slot.
						carInstallPlaceImgFileName = createPictureName();
						Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						i.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(createPictureFile(carInstallPlaceImgFileName)));
						startActivityForResult(i, TAKE_PHOTO_INSTALL_PLACE_RESULT);
					}
				}
			}
		});

		carNetworkNumCamera
		.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getSDstate()) {
					if (Main.cameraPath == null) {
						Toast.makeText(DeviceInstallation.this,
								"拍照路径设置为空，请先设置拍照路径。",
								Toast.LENGTH_SHORT)
								.show();
					} else {
						// Same flow, for the network number slot.
						carNetworkNumImgFileName = createPictureName();
						Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						i.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(createPictureFile(carNetworkNumImgFileName)));
						startActivityForResult(i, TAKE_PHOTO_NETWORK_NUM_RESULT);
					}
				}
			}
		});

		carOtherPicCamera
		.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getSDstate()) {
					if (Main.cameraPath == null) {
						Toast.makeText(DeviceInstallation.this,
								"拍照路径设置为空，请先设置拍照路径。",
								Toast.LENGTH_SHORT)
								.show();
					} else {
						// Same flow, for the other-photo slot.
						carOtherImgFileName = createPictureName();
						Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						i.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(createPictureFile(carOtherImgFileName)));
						startActivityForResult(i, TAKE_PHOTO_OTHER_PIC_RESULT);
					}
				}
			}
		});

		deviceIdViewImg = (Button) findViewById(R.id.device_id_viewimg);
		carNameViewImg = (Button) findViewById(R.id.car_name_viewimg);
		carInstallPlaceViewImg = (Button) findViewById(R.id.car_install_place_viewimg);
		carNetworkNumViewImg = (Button) findViewById(R.id.car_network_num_viewimg);
		carOtherPicViewImg = (Button) findViewById(R.id.car_other_photo_viewimg);

		// Each pick button passes its upload type; mReceiver reads the same extra key back to
		// decide which slot the picked file fills.
		deviceIdViewImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectImage(UPLOAD_TYPE_DEVICE_ID_RESULT);
			}
		});

		carNameViewImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectImage(UPLOAD_TYPE_CAR_NAME_RESULT);
			}
		});

		carInstallPlaceViewImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectImage(UPLOAD_TYPE_INSTALL_PLACE_RESULT);
			}
		});

		carNetworkNumViewImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectImage(UPLOAD_TYPE_NETWORK_NUM_RESULT);
			}
		});

		carOtherPicViewImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectImage(UPLOAD_TYPE_OTHER_PIC_RESULT);
			}
		});
	}

	/**
	 * Accepts exactly seven characters: one CJK ideograph, one Latin letter, four letters, digits
	 * or underscores, and a last character that may also be an ideograph. For example, an
	 * ideograph followed by A12345 matches, while six or eight characters do not.
	 */
	private final boolean isPlateNumber(String plateNumber) {
		String regex = "^[\u4e00-\u9fa5]{1}[a-zA-Z]{1}[a-zA-Z_0-9]{4}[a-zA-Z_0-9_\u4e00-\u9fa5]$";

		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(plateNumber);
		if (matcher.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Accepts two to seven CJK ideographs with nothing else, so Latin letters, spaces and digits
	 * all fail.
	 */
	private final boolean isName(String name) {
		String regex = "[\u4e00-\u9fa5]{2,7}";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(name);
		if (matcher.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Closes the tracker connection opened by initClient and unregisters mReceiver, which
	 * registerBroadcast added in onCreate.
	 */
	protected void onDestroy() {
		if (mTrackerServer != null) {
			try {
				mTrackerServer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
	}
	
	private boolean getSDstate() {
		// Returns false without a toast when no external storage is mounted, so the capture
		// buttons then do nothing.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdcardDir = Environment.getExternalStorageDirectory();       
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();  
			long blockCount = sf.getAvailableBlocks(); 
			// Free space in whole megabytes. For example, 4096-byte blocks with 5000 available
			// give 20480000 bytes, which is 19 MB; 19/10 is 1, so the second branch shows a toast
			// and refuses.
			long availCount = blockSize*blockCount/1024/1024;    
			// Below 10 MB free, and from 10 to 19 MB free, each shows its own toast and returns
			// false; only 20 MB or more allows a capture.
			if (availCount/10 < 1) {
				Toast.makeText(this, "请插入外部存储卡！", Toast.LENGTH_SHORT).show();
				return false;
			} else if (availCount/10 == 1) {
				Toast.makeText(this, "外部存储空间不足！", Toast.LENGTH_SHORT).show();
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Returns null for a null name. Otherwise it deletes any file already at that path so the
	 * camera writes into a fresh file.
	 */
	private File createPictureFile(String fileName) {
		if (fileName == null) {
			return null;
		} else {
			File f = new File(fileName);
			if (f.exists()) {
				f.delete();
				f = new File(fileName);
			}
			return f;
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private String createPictureName() {
		
		long time = System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		Date d1 = new Date(time);
		
		String fileName = deviceSN + "_" + format.format(d1) + ".jpg";
		
		// Creates the camera folder on demand so the capture intent has a directory to write into.
		File f = new File(Main.cameraPath);
		if (!f.exists()) {
			f.mkdirs();
		}
		
		return Main.cameraPath + "/"+ fileName;
	}

	Runnable initClientRunnable = new Runnable() {
		public void run() {
			initClient();
		}
	};
	
	/**
	 * Each failure only prints its stack trace, so the method always reaches the end and assigns
	 * mClient, even without a tracker connection.
	 */
	private void initClient() {
		try {
			ClientGlobal.init(conf_filename);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MyException e) {
			e.printStackTrace();
		}
		// The TrackerClient relies on the settings loaded by ClientGlobal.init, so it must be
		// created after that call.
		TrackerClient tracker = new TrackerClient();
		try {
			mTrackerServer = tracker.getConnection();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mClient = new StorageClient1(mTrackerServer, null);
	}
	
	/**
	 * Returns null when the client is not ready, the name is null, the file is missing, or the
	 * upload throws. Otherwise it returns the id that FastDFS assigns to the stored file.
	 */
	private String upLoadFile(String fileName) {
		if (mClient == null) {
			return null;
		}
		if (fileName == null) {
			return null;
		}
		String file_id = null;
		File tempFile = new File(fileName);
		if (!tempFile.exists()) {
			return null;
		}
		// Decodes the whole image only to read its width and height, which go up as metadata with
		// the file.
		Bitmap bpm = BitmapFactory.decodeFile(fileName);
		int nWdith = bpm.getWidth();
		int nHeight = bpm.getHeight();
		NameValuePair[] nvps = {
				new NameValuePair("width", "" + nWdith),
				new NameValuePair("heigth", "" + nHeight),
				new NameValuePair("bgcolor", "#000000"),
				new NameValuePair("title", "Untitle") };

		try {
			// Uploads from the local path with a jpg extension; any exception leaves file_id null,
			// which the runnables turn into a failure code.
			file_id = mClient.upload_file1(fileName, "jpg", nvps);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MyException e) {
			e.printStackTrace();
		}
		
		// Frees the decoded pixels, which were needed only for the dimensions.
		bpm.recycle();
		return file_id;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result of 1001 from a child activity is passed up with the same code and closes this
		// screen, matching the 1001 handling in onWebServiceReceive.
		if (resultCode == 1001) {
			setResult(1001);
			finish();
			return;
		}
		// A cancelled capture leaves the slot's path pointing at a file that was never written,
		// and no upload starts.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == TAKE_PHOTO_DEVICE_SN_RESULT) {
			
			// Marks this as a camera upload so that mHandler dismisses the dialog and shows a
			// toast instead of broadcasting.
			uploadType = true;
			
			// Dismissing before showing makes sure only this one dialog instance is up while the
			// upload runs.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog.show();
			// resizeImage returns null when the captured file is missing or cannot be decoded or
			// written. The slot then takes the failure path at once, without starting a thread.
			tempImgFileName = resizeImage(deviceSNImgFileName);
			if (tempImgFileName != null) {
				deviceSNImgFileName = tempImgFileName;
				new Thread(deviceIdUploadRunnable).start();
			} else {
				// Negative codes mark failure for that slot; this one is the device slot.
				Message msg = new Message();
				msg.what = -1;
				mHandler.sendMessage(msg);
			}

		} else if (requestCode == TAKE_PHOTO_CAR_NAME_RESULT) {
			
			uploadType = true;
			
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog.show();
			// Same flow, for the plate slot, with -2 on failure.
			tempImgFileName = resizeImage(carNameImgFileName);
			if (tempImgFileName != null) {
				carNameImgFileName = tempImgFileName;
				new Thread(carNameUploadRunnable).start();
			} else {
				Message msg = new Message();
				msg.what = -2;
				mHandler.sendMessage(msg);
			}
			
		} else if (requestCode == TAKE_PHOTO_INSTALL_PLACE_RESULT) {
			
			uploadType = true;
			
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog.show();
			// Same flow, for the install place slot, with -3 on failure.
			tempImgFileName = resizeImage(carInstallPlaceImgFileName);
			if (tempImgFileName != null) {
				carInstallPlaceImgFileName = tempImgFileName;
				new Thread(carInstallPlaceUploadRunnable).start();
			} else {
				Message msg = new Message();
				msg.what = -3;
				mHandler.sendMessage(msg);
			}

		} else if (requestCode == TAKE_PHOTO_NETWORK_NUM_RESULT) {
			
			uploadType = true;
			
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog.show();
			// Same flow, for the network number slot, with -4 on failure.
			tempImgFileName = resizeImage(carNetworkNumImgFileName);
			if (tempImgFileName != null) {
				carNetworkNumImgFileName = tempImgFileName;
				new Thread(carNetworkNumUploadRunnable).start();
			} else {
				Message msg = new Message();
				msg.what = -4;
				mHandler.sendMessage(msg);
			}
			
		} else if (requestCode == TAKE_PHOTO_OTHER_PIC_RESULT) {
			
			uploadType = true;
			
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog.show();
			// Same flow, for the other-photo slot, with -5 on failure.
			tempImgFileName = resizeImage(carOtherImgFileName);
			if (tempImgFileName != null) {
				carOtherImgFileName = tempImgFileName;
				new Thread(carOtherUploadRunnable).start();
			} else {
				Message msg = new Message();
				msg.what = -5;
				mHandler.sendMessage(msg);
			}
			
		}
	}

	/**
	 * Runs on its own thread because upLoadFile does network work. It stores the id first and then
	 * posts a code, so by the time mHandler runs the id field is already set.
	 */
	Runnable deviceIdUploadRunnable = new Runnable() {
		public void run() {
			deviceIdImgFileId = upLoadFile(deviceSNImgFileName);
			Message msg = new Message();
			if (deviceIdImgFileId == null) {
				msg.what = -1;
			} else {
				msg.what = UPLOAD_TYPE_DEVICE_ID_RESULT;
			}
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Plate slot worker, posting 2 or -2.
	 */
	Runnable carNameUploadRunnable = new Runnable() {
		public void run() {
			carNameImgFileId = upLoadFile(carNameImgFileName);
			Message msg = new Message();
			if (carNameImgFileId == null) {
				msg.what = -2;
			} else {
				msg.what = UPLOAD_TYPE_CAR_NAME_RESULT;
			}
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Install place slot worker, posting 3 or -3.
	 */
	Runnable carInstallPlaceUploadRunnable = new Runnable() {
		public void run() {
			carInstallPlaceImgFileId = upLoadFile(carInstallPlaceImgFileName);
			Message msg = new Message();
			if (carInstallPlaceImgFileId == null) {
				msg.what = -3;
			} else {
				msg.what = UPLOAD_TYPE_INSTALL_PLACE_RESULT;
			}
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Network number slot worker, posting 4 or -4.
	 */
	Runnable carNetworkNumUploadRunnable = new Runnable() {
		public void run() {
			carNetworkNumImgFileId = upLoadFile(carNetworkNumImgFileName);
			Message msg = new Message();
			if (carNetworkNumImgFileId == null) {
				msg.what = -4;
			} else {
				msg.what = UPLOAD_TYPE_NETWORK_NUM_RESULT;
			}
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Other-photo slot worker, posting 5 or -5.
	 */
	Runnable carOtherUploadRunnable = new Runnable() {
		public void run() {
			carOtherImgFileId = upLoadFile(carOtherImgFileName);
			Message msg = new Message();
			if (carOtherImgFileId == null) {
				msg.what = -5;
			} else {
				msg.what = UPLOAD_TYPE_OTHER_PIC_RESULT;
			}
			mHandler.sendMessage(msg);
		}
	};

	// msg.what is the upload type on success and its negative on failure
	Handler mHandler = new Handler() {
		// The Handler is created while the activity is constructed on the main thread, so this
		// method runs there; that is why the workers post here before any view is touched.
		public void handleMessage(Message msg) {
			if (msg.what == UPLOAD_TYPE_DEVICE_ID_RESULT) {
				
				// Deletes the uploaded local file. For a picked image this is the path received in
				// the broadcast, so the picked file itself is deleted.
				if (deviceSNImgFileName != null) {	
					File f = new File(deviceSNImgFileName);
					if (f.exists() && f.isFile()) {
						f.delete();
					}
				}

				// A camera upload dismisses the dialog, shows a toast and marks the capture
				// button. A picked upload marks the pick button and reports back by broadcast.
				if (uploadType) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(DeviceInstallation.this, "图片保存成功",
							Toast.LENGTH_SHORT).show();
					deviceIdCamera.setText("已拍照");
					deviceIdViewImg.setText("选择图片");
				} else {
					deviceIdCamera.setText("拍    照");
					deviceIdViewImg.setText("已选图片");
					
					// Sent with the context's sendBroadcast, not LocalBroadcastManager, so a
					// receiver must register globally for this action to get the result.
					Intent imageUploadResultIntent = new Intent("BYKJ_IMAGE_UPLOAD_RESULT");
					imageUploadResultIntent.putExtra("UPLOAD_RESULT", true);
					imageUploadResultIntent.putExtra("UPLOAD_TYPE", UPLOAD_TYPE_DEVICE_ID_RESULT);
					sendBroadcast(imageUploadResultIntent);
				}
				
			} else if (msg.what == -1) {
				
				// On failure the slot's file is still deleted and both buttons go back to their
				// default labels; the id field is left as the upload set it, which is null.
				if (deviceSNImgFileName != null) {	
					File f = new File(deviceSNImgFileName);
					if (f.exists() && f.isFile()) {
						f.delete();
					}
				}
				
				deviceIdCamera.setText("拍    照");
				deviceIdViewImg.setText("选择图片");
				if (uploadType) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(DeviceInstallation.this,
							"保存失败，请重新拍照或选择照片！", Toast.LENGTH_SHORT)
							.show();
				} else {
					
					Intent imageUploadResultIntent = new Intent("BYKJ_IMAGE_UPLOAD_RESULT");
					imageUploadResultIntent.putExtra("UPLOAD_RESULT", false);
					imageUploadResultIntent.putExtra("UPLOAD_TYPE", UPLOAD_TYPE_DEVICE_ID_RESULT);
					sendBroadcast(imageUploadResultIntent);
				}
				
			} else if (msg.what == UPLOAD_TYPE_CAR_NAME_RESULT) {
				
				// Same as the device slot, for the plate slot.
				if (carNameImgFileName != null) {	
					File f = new File(carNameImgFileName);
					if (f.exists() && f.isFile()) {
						f.delete();
					}
				}

				if (uploadType) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(DeviceInstallation.this, "图片保存成功",
							Toast.LENGTH_SHORT).show();
					carNameCamera.setText("已拍照");
					carNameViewImg.setText("选择图片");
				} else {
					carNameCamera.setText("拍    照");
					carNameViewImg.setText("已选图片");
					
					Intent imageUploadResultIntent = new Intent("BYKJ_IMAGE_UPLOAD_RESULT");
					imageUploadResultIntent.putExtra("UPLOAD_RESULT", true);
					imageUploadResultIntent.putExtra("UPLOAD_TYPE", UPLOAD_TYPE_CAR_NAME_RESULT);
					sendBroadcast(imageUploadResultIntent);
				}
				
			} else if (msg.what == -2) {
				
				// Plate failure, with the same cleanup and reporting as the device slot.
				if (carNameImgFileName != null) {	
					File f = new File(carNameImgFileName);
					if (f.exists() && f.isFile()) {
						f.delete();
					}
				}
				
				carNameCamera.setText("拍    照");
				carNameViewImg.setText("选择图片");
				if (uploadType) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(DeviceInstallation.this,
							"保存失败，请重新拍照或选择照片！", Toast.LENGTH_SHORT)
							.show();
				} else {
					
					Intent imageUploadResultIntent = new Intent("BYKJ_IMAGE_UPLOAD_RESULT");
					imageUploadResultIntent.putExtra("UPLOAD_RESULT", false);
					imageUploadResultIntent.putExtra("UPLOAD_TYPE", UPLOAD_TYPE_CAR_NAME_RESULT);
					sendBroadcast(imageUploadResultIntent);
				}
				
			} else if (msg.what == UPLOAD_TYPE_INSTALL_PLACE_RESULT) {
				
				// Same as the device slot, for the install place slot.
				if (carInstallPlaceImgFileName != null) {	
					File f = new File(carInstallPlaceImgFileName);
					if (f.exists() && f.isFile()) {
						f.delete();
					}
				}

				if (uploadType) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(DeviceInstallation.this, "图片保存成功",
							Toast.LENGTH_SHORT).show();
					carInstallPlaceCamera.setText("已拍照");
					carInstallPlaceViewImg.setText("选择图片");
				} else {
					carInstallPlaceCamera.setText("拍    照");
					carInstallPlaceViewImg.setText("已选图片");
					
					Intent imageUploadResultIntent = new Intent("BYKJ_IMAGE_UPLOAD_RESULT");
					imageUploadResultIntent.putExtra("UPLOAD_RESULT", true);
					imageUploadResultIntent.putExtra("UPLOAD_TYPE", UPLOAD_TYPE_INSTALL_PLACE_RESULT);
					sendBroadcast(imageUploadResultIntent);
				}
				
			} else if (msg.what == -3) {
				
				// Install place failure, handled the same way.
				if (carInstallPlaceImgFileName != null) {	
					File f = new File(carInstallPlaceImgFileName);
					if (f.exists() && f.isFile()) {
						f.delete();
					}
				}
				
				carInstallPlaceCamera.setText("拍    照");
				carInstallPlaceViewImg.setText("选择图片");
				if (uploadType) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(DeviceInstallation.this,
							"保存失败，请重新拍照或选择照片！", Toast.LENGTH_SHORT)
							.show();
				} else {
					
					Intent imageUploadResultIntent = new Intent("BYKJ_IMAGE_UPLOAD_RESULT");
					imageUploadResultIntent.putExtra("UPLOAD_RESULT", false);
					imageUploadResultIntent.putExtra("UPLOAD_TYPE", UPLOAD_TYPE_INSTALL_PLACE_RESULT);
					sendBroadcast(imageUploadResultIntent);
				}
				
			} else if (msg.what == UPLOAD_TYPE_NETWORK_NUM_RESULT) {
				
				// Same as the device slot, for the network number slot.
				if (carNetworkNumImgFileName != null) {	
					File f = new File(carNetworkNumImgFileName);
					if (f.exists() && f.isFile()) {
						f.delete();
					}
				}

				if (uploadType) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(DeviceInstallation.this, "图片保存成功",
							Toast.LENGTH_SHORT).show();
					carNetworkNumCamera.setText("已拍照");
					carNetworkNumViewImg.setText("选择图片");
				} else {
					carNetworkNumCamera.setText("拍    照");
					carNetworkNumViewImg.setText("已选图片");
					
					Intent imageUploadResultIntent = new Intent("BYKJ_IMAGE_UPLOAD_RESULT");
					imageUploadResultIntent.putExtra("UPLOAD_RESULT", true);
					imageUploadResultIntent.putExtra("UPLOAD_TYPE", UPLOAD_TYPE_NETWORK_NUM_RESULT);
					sendBroadcast(imageUploadResultIntent);
				}
				
			} else if (msg.what == -4) {		
				
				// Network number failure, handled the same way.
				if (carNetworkNumImgFileName != null) {	
					File f = new File(carNetworkNumImgFileName);
					if (f.exists() && f.isFile()) {
						f.delete();
					}
				}
				
				carNetworkNumCamera.setText("拍    照");
				carNetworkNumViewImg.setText("选择图片");
				if (uploadType) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(DeviceInstallation.this,
							"保存失败，请重新拍照或选择照片！", Toast.LENGTH_SHORT)
							.show();
				} else {
					
					Intent imageUploadResultIntent = new Intent("BYKJ_IMAGE_UPLOAD_RESULT");
					imageUploadResultIntent.putExtra("UPLOAD_RESULT", false);
					imageUploadResultIntent.putExtra("UPLOAD_TYPE", UPLOAD_TYPE_NETWORK_NUM_RESULT);
					sendBroadcast(imageUploadResultIntent);
				}
				
			} else if (msg.what == UPLOAD_TYPE_OTHER_PIC_RESULT) {
				
				// Same as the device slot, for the other-photo slot.
				if (carOtherImgFileName != null) {	
					File f = new File(carOtherImgFileName);
					if (f.exists() && f.isFile()) {
						f.delete();
					}
				}

				if (uploadType) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(DeviceInstallation.this, "图片保存成功",
							Toast.LENGTH_SHORT).show();
					carOtherPicCamera.setText("已拍照");
					carOtherPicViewImg.setText("选择图片");
				} else {
					carOtherPicCamera.setText("拍    照");
					carOtherPicViewImg.setText("已选图片");
					
					Intent imageUploadResultIntent = new Intent("BYKJ_IMAGE_UPLOAD_RESULT");
					imageUploadResultIntent.putExtra("UPLOAD_RESULT", true);
					imageUploadResultIntent.putExtra("UPLOAD_TYPE", UPLOAD_TYPE_OTHER_PIC_RESULT);
					sendBroadcast(imageUploadResultIntent);
				}
				
			} else if (msg.what == -5) {
				
				// Other-photo failure, handled the same way.
				if (carOtherImgFileName != null) {	
					File f = new File(carOtherImgFileName);
					if (f.exists() && f.isFile()) {
						f.delete();
					}
				}
				
				carOtherPicCamera.setText("拍    照");
				carOtherPicViewImg.setText("选择图片");
				if (uploadType) {
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(DeviceInstallation.this,
							"保存失败，请重新拍照或选择照片！", Toast.LENGTH_SHORT)
							.show();
				} else {
					
					Intent imageUploadResultIntent = new Intent("BYKJ_IMAGE_UPLOAD_RESULT");
					imageUploadResultIntent.putExtra("UPLOAD_RESULT", false);
					imageUploadResultIntent.putExtra("UPLOAD_TYPE", UPLOAD_TYPE_OTHER_PIC_RESULT);
					sendBroadcast(imageUploadResultIntent);
				}
				
			}
		}
	};

	@Override
	public void onWebServiceReceive(String method, int tag,
			String result) {
		try {
			// Expects a JSON object with an integer Result and a string Message. If either is
			// missing, a JSONException is thrown and only printed, and the screen stays open.
			JSONObject jsObj = new JSONObject(result);
			int code = jsObj.getInt("Result");
			// Result 1 means saved and closes the screen. 1001 also closes it and passes 1001 to
			// the caller. Any other code only shows the server's message, so the user can correct
			// the form and retry.
			if (code == 1) {
				Toast.makeText(DeviceInstallation.this,
						jsObj.getString("Message"), Toast.LENGTH_SHORT).show();
				finish();
			} else if (code == 1001) {
				Toast.makeText(DeviceInstallation.this,
						jsObj.getString("Message"), Toast.LENGTH_SHORT).show();
				setResult(1001);
				finish();
			} else {
				Toast.makeText(DeviceInstallation.this,
						jsObj.getString("Message"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showPopupWindows(View parent, String imgPath) {
		Bitmap bitmap = null;
		// The first full decode is used only to learn the image size and is recycled before the
		// scaled decode.
		bitmap = BitmapFactory.decodeFile(imgPath);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		// Integer ratio of image size to half the screen. For example, a 3264x2448 image on a
		// 1080x1920 screen gives w=3264/540=6 and h=2448/960=2; the smaller value, 2, is used,
		// which decodes at 1632x1224. A ratio of 0 or 1 decodes at full size.
		int w = bitmap.getWidth() / (screenWidth / 2);
		int h = bitmap.getHeight() / (screenHeight / 2);
		bitmap.recycle();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Lets the system reclaim the decoded pixels under memory pressure on the Android versions
		// that honour this flag.
		opts.inPurgeable = true;
		if (w > h) {
			opts.inSampleSize = h;
		} else {
			opts.inSampleSize = w;
		}
		bitmap = BitmapFactory.decodeFile(imgPath, opts);
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mLayout = mLayoutInflater.inflate(
				R.layout.previewimage, null);
		WindowManager.LayoutParams vl = new WindowManager.LayoutParams();
		vl.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		vl.gravity = Gravity.TOP | Gravity.LEFT;

		// Sets the top-left offsets that would center the image on screen. The popup itself is
		// placed with Gravity.CENTER below, at the bitmap's size.
		vl.x = (screenWidth - bitmapWidth) / 2;
		vl.y = (screenHeight - bitmapHeight) / 2;
		vl.width = bitmapWidth;
		vl.height = bitmapHeight;
		mLayout.setLayoutParams(vl);

		ImageView imgView = (ImageView) mLayout.findViewById(R.id.view_image);
		imgView.setImageBitmap(bitmap);

		// The last argument makes the popup focusable, so a tap outside or the back key can
		// dismiss it once a background drawable is set.
		PopupWindow popup = new PopupWindow(mLayout, bitmapWidth, bitmapHeight,
				true);
		popup.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.tab_bg_off));
		popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	/**
	 * Starts the picker without expecting a result; the chosen file comes back as a local
	 * broadcast to mReceiver carrying the same type.
	 */
	private void selectImage(int reqType) {
		Intent intent = new Intent(this, DeviceSelectImage.class);
		intent.putExtra("BYKJ_IMAGE_UPLOAD_TYPE", reqType);
		startActivity(intent);
	}

	/**
	 * Writes a smaller copy of a photo as JPEG into the same folder under RESIZE_IMAGE_FILENAME
	 * and returns that path. It returns null if the source is missing or is not a file, or if
	 * creating, decoding or writing fails.
	 */
	public static String resizeImage(String srcFileName) {
		if (srcFileName == null) {
			return null;
		}

		File tempFile = new File(srcFileName);
		if (!tempFile.exists() || !tempFile.isFile()) {
			return null;
		}

		// The output always uses the same name in the source folder, so a second resize in the
		// same folder overwrites the first copy.
		String destFileName = tempFile.getParent() + "/" + RESIZE_IMAGE_FILENAME;
		tempFile = new File(destFileName);
		if (tempFile.exists() && tempFile.isFile()) {
			tempFile.delete();
		}
		tempFile = new File(destFileName);
		try {
			tempFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// Reads only the dimensions, without allocating pixels, to choose a sample size before the
		// real decode.
		BitmapFactory.Options boundsOpts = new BitmapFactory.Options();
		boundsOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcFileName, boundsOpts);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;

		// For example, a 3264x2448 photo gives max(3264/320, 2448/320) = max(10, 7) = 10;
		// Android's decoder rounds the factor down to a power of two, so the result is 8 and the
		// decode comes out at 408x306. Images smaller than 320 give 0 and decode at full size.
		int sampleSize = Math.max(boundsOpts.outWidth / RESIZE_IMAGE_WIDTH,
				boundsOpts.outHeight / RESIZE_IMAGE_WIDTH);

		opts.inSampleSize = sampleSize;

		Bitmap bm = BitmapFactory.decodeFile(srcFileName, opts);
		if (bm == null) {
			return null;
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(tempFile);
			// Quality 100 keeps the JPEG at the highest setting; all the size reduction comes from
			// the sample size.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			destFileName = null;
		} catch (IOException e) {
			e.printStackTrace();
			destFileName = null;
		} finally {

			// Recycles the bitmap and closes the stream whatever happened; any error here also
			// turns the result into null.
			try {
				bm.recycle();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
				destFileName = null;
			}
		}

		return destFileName;
	}
	
	/**
	 * Uses a local broadcast action, so only senders inside this app process reach mReceiver.
	 */
	private void registerBroadcast() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_BYKJ_IMAGE_UPLOAD");
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
	}
	
	/**
	 * Handles images picked in DeviceSelectImage. The file is uploaded as given, with no resize
	 * and no progress dialog, and mHandler reports the outcome by broadcast.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("ACTION_BYKJ_IMAGE_UPLOAD")) {
				// A missing type falls back to the device slot. A value outside 1 to 5 matches no
				// case and the file is ignored.
				int reqType = intent.getIntExtra("BYKJ_IMAGE_UPLOAD_TYPE", UPLOAD_TYPE_DEVICE_ID_RESULT);
				String fileName = intent.getStringExtra("BYKJ_IMAGE_UPLOAD_FILENAME");
				// Set before the worker starts, so that mHandler treats this upload as a pick
				// rather than a capture.
				uploadType = false;
				switch (reqType) {
				case UPLOAD_TYPE_DEVICE_ID_RESULT:
					deviceSNImgFileName = fileName;
					new Thread(deviceIdUploadRunnable).start();
					break;
				case UPLOAD_TYPE_CAR_NAME_RESULT:
					carNameImgFileName = fileName;
					new Thread(carNameUploadRunnable).start();
					break;
				case UPLOAD_TYPE_INSTALL_PLACE_RESULT:
					carInstallPlaceImgFileName = fileName;
					new Thread(carInstallPlaceUploadRunnable).start();
					break;
				case UPLOAD_TYPE_NETWORK_NUM_RESULT:
					carNetworkNumImgFileName = fileName;
					new Thread(carNetworkNumUploadRunnable).start();
					break;
				case UPLOAD_TYPE_OTHER_PIC_RESULT:
					carOtherImgFileName = fileName;
					new Thread(carOtherUploadRunnable).start();
					break;
				}
			}
		}
	};
}
