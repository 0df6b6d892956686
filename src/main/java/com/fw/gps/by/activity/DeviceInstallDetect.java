/*
 * Runs three pre-install checks on a device, online, ACC on and ACC off, by polling "GetTheDevice"
 * and matching substrings of the reported status. Each test button moves its own state from
 * START_NONE or START_TEST_FAIL to START_TEST and sends a request; each reply then passes the
 * running test, schedules another poll through mHandler after TEST_TIME_GAP, or fails it once the
 * retry count is exceeded. The next button opens DeviceInstallation only after all three states
 * reach START_TEST_SUCCESS. Types whose name starts with "010" start with both ACC tests passed,
 * and result 1001 closes the screen with that code.
 */
package com.fw.gps.by.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInstallDetect extends Activity implements WebService.WebServiceListener {

	private int deviceId;
	/**
	 * These extras are only forwarded to DeviceInstallation, except deviceType, which decides
	 * whether the ACC tests are skipped.
	 */
	private String deviceSN;
	private String deviceType;
	private String serviceType;
	private String serviceStart;
	private String serviceEnd;
	
	private Button button_test_online;
	private Button button_test_acc_on;
	private Button button_test_acc_off;
	private Button button_test_install_next;
	
	private ProgressDialog mProgressDialog;
	
	/**
	 * True from a test tap until the next reply is handled; it is false again during the wait
	 * between polls, so another test can be started then.
	 */
	private boolean device_test_flag = false;
	/**
	 * Each of these three holds one of the START_ constants below; a test can be started only from
	 * START_NONE or START_TEST_FAIL.
	 */
	private int device_test_online = 0;
	private int device_test_acc_on = 0;
	private int device_test_acc_off = 0;
	
	private static final int START_NONE = 0;
	private static final int START_TEST = 1;
	private static final int START_TESTING = 2;
	private static final int START_TEST_SUCCESS = 3;
	private static final int START_TEST_FAIL = 4;
	
	/**
	 * 10 000 ms between polls.
	 */
	private static final int TEST_TIME_GAP = 10*1000;
	/**
	 * testCount starts at 0 and a test fails when it exceeds 8, that is on the 9th non-matching
	 * reply: the first poll plus 8 retries, about 80 seconds of waiting.
	 */
	private static final int TEST_COUNT_MAX = 8;
	
	/**
	 * Shared by all three tests and reset whenever any test starts or passes; if two tests are
	 * running, one non-matching reply raises it twice.
	 */
	private int testCount = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deviceinstalldetect);
		
		Intent intent = getIntent();
		deviceId = intent.getIntExtra("DeviceId", 0);
		deviceSN = intent.getStringExtra("DeviceSN");
		this.deviceType = intent.getStringExtra("DeviceType");
		this.serviceType = intent.getStringExtra("serviceType");
		this.serviceStart = intent.getStringExtra("serviceStart");
		this.serviceEnd = intent.getStringExtra("serviceEnd");
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("正在测试，请稍候...");
		mProgressDialog.setIndeterminate(true);
		// Not cancelable, so it blocks the screen until a reply passes or fails a test, or resets
		// them all.
		mProgressDialog.setCancelable(false);
		
		button_test_online = (Button)findViewById(R.id.button_test_online);
		button_test_online.setClickable(true);
		button_test_online.setEnabled(true);
		button_test_online.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!device_test_flag && (device_test_online==START_NONE || device_test_online==START_TEST_FAIL))
				{
					testCount = 0;
					device_test_flag = true;
					device_test_online = START_TEST;
					button_test_online.setText("正在测试");
					button_test_online.setClickable(false);
					button_test_online.setEnabled(false);
					
					// Next stays disabled while any test runs; only a pass with the other two
					// already passed enables it again.
					button_test_install_next.setEnabled(false);
					button_test_install_next.setClickable(false);
					
					mProgressDialog.show();
					LoadData();
				}
			}
		});
		
		button_test_acc_on = (Button)findViewById(R.id.button_test_acc_on);
		button_test_acc_on.setClickable(true);
		button_test_acc_on.setEnabled(true);
		button_test_acc_on.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!device_test_flag && (device_test_acc_on==START_NONE || device_test_acc_on==START_TEST_FAIL))
				{
					testCount = 0;
					device_test_flag = true;
					device_test_acc_on = START_TEST;
					button_test_acc_on.setText("正在测试");
					button_test_acc_on.setClickable(false);
					button_test_acc_on.setEnabled(false);
					
					button_test_install_next.setEnabled(false);
					button_test_install_next.setClickable(false);

					mProgressDialog.show();
					LoadData();
				}
			}
		});
		
		button_test_acc_off = (Button)findViewById(R.id.button_test_acc_off);
		button_test_acc_off.setClickable(true);
		button_test_acc_off.setEnabled(true);
		button_test_acc_off.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!device_test_flag && (device_test_acc_off==START_NONE || device_test_acc_off==START_TEST_FAIL))
				{
					testCount = 0;
					device_test_flag = true;
					device_test_acc_off = START_TEST;
					button_test_acc_off.setClickable(false);
					button_test_acc_off.setEnabled(false);
					
					button_test_install_next.setEnabled(false);
					button_test_install_next.setClickable(false);

					mProgressDialog.show();
					LoadData();
				}
			}
		});
		
		button_test_install_next = (Button)findViewById(R.id.button_install_next);
		button_test_install_next.setClickable(false);
		button_test_install_next.setEnabled(false);
		button_test_install_next.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Rechecked here so a tap only proceeds with all three states passed, whatever the
				// button's enabled state.
				if(device_test_online==START_TEST_SUCCESS && device_test_acc_on==START_TEST_SUCCESS && device_test_acc_off==START_TEST_SUCCESS)
				{
					button_test_install_next.setClickable(false);
					button_test_install_next.setEnabled(false);
					Intent intent = new Intent();
					intent.putExtra("DeviceId", deviceId);
					intent.putExtra("DeviceSN", deviceSN);
					intent.putExtra("serviceType", serviceType);
					intent.putExtra("serviceStart", serviceStart);
					intent.putExtra("serviceEnd", serviceEnd);
					intent.setClass(DeviceInstallDetect.this, DeviceInstallation.class);
					// Started without a result request and this screen finishes, so a 1001 from
					// DeviceInstallation does not come back here.
					startActivity(intent);
					DeviceInstallDetect.this.finish();
				}
			}
		});
		
		// Precondition: the DeviceType extra must be non-null, or substring throws. Types starting
		// with "010" skip both ACC tests by marking them passed and disabling their buttons.
		String typePrefix = deviceType.substring(0, Math.min(3, deviceType.length()));
		if(typePrefix.equals("010"))
		{
			// The next button still needs the online test to pass.
			device_test_acc_on = START_TEST_SUCCESS;
			device_test_acc_off = START_TEST_SUCCESS;
			
			button_test_acc_on.setClickable(false);
			button_test_acc_on.setEnabled(false);
			
			button_test_acc_off.setClickable(false);
			button_test_acc_off.setEnabled(false);
			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void LoadData() {
		WebService webService = new WebService(DeviceInstallDetect.this, 0, true, "GetTheDevice");
		HashMap<String, Object> paras = new HashMap<String, Object>();
		paras.put("userId", AppData.GetInstance(DeviceInstallDetect.this).getUserId());
		paras.put("loginId", AppData.GetInstance(DeviceInstallDetect.this).getLoginId());
		paras.put("deviceId", deviceId);
		webService.addWebServiceListener(DeviceInstallDetect.this);
		webService.SyncGet(paras);
	}
	
	/**
	 * Any message reruns LoadData; it is bound to the thread that creates the activity, and each
	 * retry removes pending what-0 messages before sending, so at most one delayed poll is queued.
	 */
	public Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LoadData();
		}
	};

	@Override
	public void onWebServiceReceive(String method, int tag, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int Result = jsonObject.getInt("Result");
			// Cleared before checking the result, so every parsed reply, whatever its code, lets a
			// new test be started.
			device_test_flag = false;
			if (Result == 1) {
				String stateStatus = jsonObject.getString("StateStatus");
				String carStatus = jsonObject.getString("StateCarStatus");
				// The three checks below are independent, so one reply can settle or retry several
				// running tests at once.
				if((device_test_online==START_TEST || device_test_online==START_TESTING) && stateStatus.contains("在线")) //车电安装测试：在线
				{
					testCount = 0;
					device_test_online = START_TEST_SUCCESS;
					button_test_online.setText("测试通过");
					button_test_online.setEnabled(false);
					button_test_online.setClickable(false);
					
					// Next is enabled only when this pass completes the set of three.
					if(device_test_acc_on==START_TEST_SUCCESS && device_test_acc_off==START_TEST_SUCCESS){
						button_test_install_next.setEnabled(true);
						button_test_install_next.setClickable(true);
					}
					
					mProgressDialog.dismiss();
				}
				else if(device_test_online==START_TEST || device_test_online==START_TESTING)
				{
					// A running test whose substring is absent counts a miss and either fails or
					// waits for the next poll.
					++testCount;
					if(testCount>TEST_COUNT_MAX)
					{
						testCount = 0;
						device_test_online = START_TEST_FAIL;
						button_test_online.setText("测试未通过");
						button_test_online.setEnabled(true);
						button_test_online.setClickable(true);
						
						button_test_install_next.setEnabled(false);
						button_test_install_next.setClickable(false);
						
						mProgressDialog.dismiss();
					}
					else //重试
					{
						mHandler.removeMessages(0);
						mHandler.sendEmptyMessageDelayed(0, TEST_TIME_GAP);
					}
				}
				
				// Passes when the car status contains "ACC开", matched as a substring anywhere in
				// the text.
				if((device_test_acc_on==START_TEST || device_test_acc_on==START_TESTING) && carStatus.contains("ACC开")) //ACC开启
				{
					testCount = 0;
					device_test_acc_on = START_TEST_SUCCESS;
					button_test_acc_on.setText("测试通过");
					button_test_acc_on.setEnabled(false);
					button_test_acc_on.setClickable(false);
					
					if(device_test_online==START_TEST_SUCCESS && device_test_acc_off==START_TEST_SUCCESS){
						button_test_install_next.setEnabled(true);
						button_test_install_next.setClickable(true);
					}

					mProgressDialog.dismiss();
				}
				else if(device_test_acc_on==START_TEST || device_test_acc_on==START_TESTING)
				{
					++testCount;
					if(testCount>TEST_COUNT_MAX)
					{
						testCount = 0;
						device_test_acc_on = START_TEST_FAIL;
						button_test_acc_on.setText("测试未通过");
						button_test_acc_on.setEnabled(true);
						button_test_acc_on.setClickable(true);
						
						button_test_install_next.setEnabled(false);
						button_test_install_next.setClickable(false);
						
						mProgressDialog.dismiss();
					}
					else //重试
					{
						mHandler.removeMessages(0);
						mHandler.sendEmptyMessageDelayed(0, TEST_TIME_GAP);
					}
				}
				
				// Passes when the car status contains "ACC关".
				if((device_test_acc_off==START_TEST || device_test_acc_off==START_TESTING) && carStatus.contains("ACC关")) //ACC关闭
				{
					testCount = 0;
					device_test_acc_off = START_TEST_SUCCESS;
					button_test_acc_off.setText("测试通过");
					button_test_acc_off.setEnabled(false);
					button_test_acc_off.setClickable(false);
					
					if(device_test_online==START_TEST_SUCCESS && device_test_acc_on==START_TEST_SUCCESS){
						button_test_install_next.setEnabled(true);
						button_test_install_next.setClickable(true);
					}
					
					mProgressDialog.dismiss();
				}
				else if(device_test_acc_off==START_TEST || device_test_acc_off==START_TESTING)
				{
					++testCount;
					if(testCount>TEST_COUNT_MAX)
					{
						testCount = 0;
						device_test_acc_off = START_TEST_FAIL;
						button_test_acc_off.setText("测试未通过");
						button_test_acc_off.setEnabled(true);
						button_test_acc_off.setClickable(true);
						
						button_test_install_next.setEnabled(false);
						button_test_install_next.setClickable(false);
						
						mProgressDialog.dismiss();
					}
					else //重试
					{
						mHandler.removeMessages(0);
						mHandler.sendEmptyMessageDelayed(0, TEST_TIME_GAP);
					}
				}
				
			}
			else if (Result == 1001) {
				// Every test, passed ones included, goes back to START_NONE before the screen
				// closes with result 1001.
				testCount = 0;
				device_test_online = START_NONE;
				button_test_online.setText("开始测试");
				button_test_online.setEnabled(true);
				button_test_online.setClickable(true);
				
				device_test_acc_on = START_NONE;
				button_test_acc_on.setText("开始测试");
				button_test_acc_on.setEnabled(true);
				button_test_acc_on.setClickable(true);
				
				device_test_acc_off = START_NONE; 				
				button_test_acc_off.setText("开始测试");
				button_test_acc_off.setEnabled(true);
				button_test_acc_off.setClickable(true);
				
				button_test_install_next.setEnabled(false);
				button_test_install_next.setClickable(false);
				
				Toast.makeText(DeviceInstallDetect.this, jsonObject.getString("Message"),3000).show();
				setResult(1001);
				finish();
			} else {
				// Any other result code also resets all three tests, so even passed tests must be
				// run again, and shows the reply's "Message".
				testCount = 0;
				device_test_online = START_NONE;
				button_test_online.setText("开始测试");
				button_test_online.setEnabled(true);
				button_test_online.setClickable(true);
				
				device_test_acc_on = START_NONE;
				button_test_acc_on.setText("开始测试");
				button_test_acc_on.setEnabled(true);
				button_test_acc_on.setClickable(true);
				
				device_test_acc_off = START_NONE;
				button_test_acc_off.setText("开始测试");
				button_test_acc_off.setEnabled(true);
				button_test_acc_off.setClickable(true);
				
				button_test_install_next.setEnabled(false);
				button_test_install_next.setClickable(false);
				
				Toast.makeText(DeviceInstallDetect.this, jsonObject.getString("Message"),3000).show();
				mProgressDialog.dismiss();
			}
		} catch (JSONException e) {
			// A malformed or empty response fails the running test, so it can be started again.
			e.printStackTrace();
			// Tests already passed keep their state, and testCount is left as is because every
			// test start resets it.
			device_test_flag = false;
			if(device_test_online==START_TEST || device_test_online==START_TESTING)
			{
				device_test_online = START_TEST_FAIL;
				button_test_online.setText("测试未通过");
				button_test_online.setEnabled(true);
				button_test_online.setClickable(true);
			}
			if(device_test_acc_on==START_TEST || device_test_acc_on==START_TESTING)
			{
				device_test_acc_on = START_TEST_FAIL;
				button_test_acc_on.setText("测试未通过");
				button_test_acc_on.setEnabled(true);
				button_test_acc_on.setClickable(true);
			}
			if(device_test_acc_off==START_TEST || device_test_acc_off==START_TESTING)
			{
				device_test_acc_off = START_TEST_FAIL;
				button_test_acc_off.setText("测试未通过");
				button_test_acc_off.setEnabled(true);
				button_test_acc_off.setClickable(true);
			}
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards 1001 from a screen started for a result and closes this one.
		if (resultCode == 1001) {
			setResult(1001);
			finish();
		}
	}
}
