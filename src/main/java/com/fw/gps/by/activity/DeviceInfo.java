/*
 * Shows the details of one device, whose id comes from the "DeviceId" intent extra, by calling the
 * "GetTheDevice" web service on every resume and on each refresh tap. onWebServiceReceive fills
 * the text views from the JSON reply and decides from the car, type id and status whether the
 * install button is shown. The command and install buttons forward the id and the displayed values
 * to other screens, and the install button picks its target from the static Login.mCheckAcc.
 * Result code 1001, from the service or from a started screen, is passed to the parent when there
 * is one and closes this screen.
 */
package com.fw.gps.by.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends Activity implements WebService.WebServiceListener {

	/**
	 * Defaults to 0 when the extra is absent, and is sent with every request and forwarded to each
	 * started screen.
	 */
	private int deviceId;
	private Button button_install;
	/**
	 * Set only while a reply reports no car, and forwarded only when the install button opens
	 * DeviceInstallation.
	 */
	private boolean isDisappear;
	
	private String FirstLogin;
	/**
	 * Null until the first successful reply, so a command tap before then forwards null as
	 * "DeviceTypeId".
	 */
	private String DeviceTypeId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deviceinfo);
		Intent intent = getIntent();
		deviceId = intent.getIntExtra("DeviceId", 0);
		TextView textView_Title = (TextView) findViewById(R.id.textView_Title);
		String pagetitle = AppData.GetInstance(DeviceInfo.this).getTrackCarInfo();
		FirstLogin = AppData.GetInstance(DeviceInfo.this).getFirstLogin();
		textView_Title.setText(pagetitle);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is read again from AppData rather than from FirstLogin, and is reset to
				// "0" after Main is opened, so later back taps only finish.
				if (AppData.GetInstance(DeviceInfo.this).getFirstLogin().equals("1")) //首次登陆后运行详细信息
				{
					Intent intent = new Intent();
					intent.setClass(DeviceInfo.this, Main.class);
					startActivity(intent);
					AppData.GetInstance(DeviceInfo.this).setFirstLogin("0");
				}
				finish();
			}
		});
		findViewById(R.id.button_refresh).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadData();
			}
		});
		findViewById(R.id.button_command).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("DeviceId", deviceId);
				intent.putExtra("DeviceTypeId", DeviceTypeId);
				intent.setClass(DeviceInfo.this, DeviceCommand.class);
				// Request code 0 is never checked; onActivityResult reacts only to result code
				// 1001.
				startActivityForResult(intent, 0);
			}
		});
		button_install = (Button) findViewById(R.id.button_install);
		// Stays hidden until a reply with an empty "Car" value passes the install rules in
		// onWebServiceReceive.
		button_install.setVisibility(View.GONE);
		button_install.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("DeviceId", deviceId);
				// These extras are copied from the text views, so they hold the last successful
				// reply's values, or the layout's own text if no reply has arrived.
				intent.putExtra("DeviceSN", ((TextView)findViewById(R.id.textView_sn)).getText().toString());
				intent.putExtra("DeviceType", ((TextView)findViewById(R.id.textView_devicetype)).getText().toString());
				intent.putExtra("serviceType", ((TextView)findViewById(R.id.textView_servicetype)).getText().toString());
				intent.putExtra("serviceStart", ((TextView)findViewById(R.id.textView_servicestart)).getText().toString());
				intent.putExtra("serviceEnd", ((TextView)findViewById(R.id.textView_serviceend)).getText().toString());
				// Login.mCheckAcc is static and is set to 0 by onWebServiceReceive for type ids
				// 12, 13, 26 and 27, so those devices skip DeviceInstallDetect.
				if(Login.mCheckAcc == 1)
					intent.setClass(DeviceInfo.this, DeviceInstallDetect.class);
				else{
					intent.setClass(DeviceInfo.this, DeviceInstallation.class);
					intent.putExtra("isDisappear", isDisappear);
				}
				startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than only in onCreate refreshes the data on first display and after
		// returning from the command or install screens.
		LoadData();
	}

	private void LoadData() {
		// The reply comes back through onWebServiceReceive because this activity registers itself
		// as listener just below.
		WebService webService = new WebService(DeviceInfo.this, 0, true, "GetTheDevice");
		HashMap<String, Object> paras = new HashMap<String, Object>();
		paras.put("userId", AppData.GetInstance(DeviceInfo.this).getUserId());
		paras.put("loginId", AppData.GetInstance(DeviceInfo.this).getLoginId());
		paras.put("deviceId", deviceId);
		webService.addWebServiceListener(DeviceInfo.this);
		webService.SyncGet(paras);
	}

	@Override
	public void onWebServiceReceive(String method, int tag, String result) {
		
		try {
			JSONObject jsonObject = new JSONObject(result);
			// Result 1 fills the views, 1001 closes the screen, and any other code only shows the
			// reply's "Message".
			int Result = jsonObject.getInt("Result");
			if (Result == 1) {
				((TextView) findViewById(R.id.textView_sn)).setText(jsonObject.getString("SN"));
				((TextView) findViewById(R.id.textView_group)).setText(jsonObject.getString("Group"));
				((TextView) findViewById(R.id.textView_locationtime)).setText(jsonObject.getString("StateTime"));
				((TextView) findViewById(R.id.textView_updatetime)).setText(jsonObject.getString("StateUpdateTime"));
				// Only one marker kind is replaced: if "ACC开" is present, "ACC关" is left as is;
				// for example "ACC开 5km/h" becomes "启动行驶 5km/h".
				String carStatus = jsonObject.getString("StateCarStatus");
				if (carStatus.indexOf("ACC开") != -1)
					carStatus = carStatus.replace("ACC开", "启动行驶");
				else if (carStatus.indexOf("ACC关") != -1)
					carStatus = carStatus.replace("ACC关", "熄火");
				((TextView) findViewById(R.id.textView_devicestatus)).setText(jsonObject.getString("StateStatus"));
				((TextView) findViewById(R.id.textView_carstatus)).setText(carStatus);
				((TextView) findViewById(R.id.textView_devicetype)).setText(jsonObject.getString("DeviceType"));
				((TextView) findViewById(R.id.textView_car)).setText(jsonObject.getString("Car"));
				// Kept for the command button, and saved to AppData below when the device has no
				// car.
				DeviceTypeId = jsonObject.getString("DeviceTypeId");	
				// A non-empty "Car" hides the install button; an empty one runs the install rules
				// below.
				if(jsonObject.getString("Car") != null && jsonObject.getString("Car").length() != 0)
				{
					button_install.setVisibility(View.GONE);
				}
				else
				{
					//未安装车辆
					Log.i("deviceinfojsonobject",jsonObject.toString());
					String car = jsonObject.getString("Car");
					String deviceType = jsonObject.getString("DeviceType");
					AppData.GetInstance(DeviceInfo.this).setDeviceTypeId(DeviceTypeId);
					
					if(deviceType != null)
					{
						String typePrefix = deviceType.substring(0, Math.min(3, deviceType.length()));
						//这些设备类型直接允许安装
						if(DeviceTypeId.equals("12") || DeviceTypeId.equals("13")  || DeviceTypeId.equals("26") || DeviceTypeId.equals("27") ){							
							// These four type ids always show the button and clear
							// Login.mCheckAcc, so the install tap goes straight to
							// DeviceInstallation with isDisappear false.
							Login.mCheckAcc = 0;
							isDisappear = false;
							button_install.setEnabled(true);
							button_install.setClickable(true);
							button_install.setVisibility(View.VISIBLE);
							
							
						}else {
							// For other types a status containing "离线" hides the button, a
							// non-empty status shows it with isDisappear true, and an empty one
							// shows a toast.
							if(!jsonObject.getString("StateStatus").contains("离线"))
							{
								if(jsonObject.getString("StateStatus") != null && jsonObject.getString("StateStatus").length()>0){
									if(jsonObject.getString("StateStatus").contains("拆"))
									{
										isDisappear = true;
										button_install.setEnabled(true);
										button_install.setClickable(true);
										button_install.setVisibility(View.VISIBLE);
									}
									else
									{
										isDisappear = true;
										button_install.setEnabled(true);
										button_install.setClickable(true);
										button_install.setVisibility(View.VISIBLE);
									}
								}else{
									// The button's state is not changed here, so it keeps whatever
									// an earlier reply or onCreate left.
									Toast.makeText(DeviceInfo.this.getApplicationContext(), "设备无数据，不能安装", 3000).show();
								}
							}
							else
							{
								button_install.setEnabled(false);
								isDisappear = false;
								button_install.setClickable(false);
								button_install.setVisibility(View.GONE);
								
							}
							
						}
					}
					else
					{
						button_install.setEnabled(false);
						button_install.setClickable(false);
						button_install.setVisibility(View.GONE);
					}
					
				}
				
				((TextView) findViewById(R.id.textView_carowner)).setText(jsonObject.getString("CarOwner"));
				((TextView) findViewById(R.id.textView_carmodel)).setText(jsonObject.getString("CarModel"));
				((TextView) findViewById(R.id.textView_salesman)).setText(jsonObject.getString("CarSalesmanName"));
				if(jsonObject.getString("ServiceType") != null){
					if(jsonObject.getString("ServiceType").length() > 0){
						// A value of 0 is shown as "租用" and any other number as "买断"; an empty
						// value leaves the view unchanged.
						int serviceType = Integer.parseInt(jsonObject.getString("ServiceType"));
						if(serviceType == 0){
							((TextView) findViewById(R.id.textView_servicetype)).setText("租用");							
						}else{
							((TextView) findViewById(R.id.textView_servicetype)).setText("买断");
						}					
					}
				}
				
				((TextView) findViewById(R.id.textView_servicestart)).setText(jsonObject.getString("StartDate"));
				((TextView) findViewById(R.id.textView_serviceend)).setText(jsonObject.getString("EndDate"));
			} else if (Result == 1001) {
				Toast.makeText(DeviceInfo.this, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
				// Result 1001 ends this screen with the same code (set on the tab host when it is a tab), so
				// the caller can react to it.
				(getParent() != null ? getParent() : this).setResult(1001);
				finish();
			} else {
				Toast.makeText(DeviceInfo.this, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
			}
			
		} catch (JSONException e) {
			// getString throws for a missing key, so views set before that key keep their new
			// values and the rest keep their old ones.
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A 1001 from the command or install screen is forwarded the same way as one from the
		// service, closing this screen too.
		if (resultCode == 1001) {
			(getParent() != null ? getParent() : this).setResult(1001);
			finish();
		}
	}
}
