/*
 * Shows one device's details fetched from the "GetTheDevice" web service. initViews reads the
 * DeviceId argument and sets up the title bar. onResume and the right title icon both call
 * LoadData, which registers this fragment as listener and sends the request. onWebServiceReceive
 * parses the reply, fills the text views and sets the title to the car name or SN. For a device
 * with no car it also stores the type id and sets isDisappear from the device type and status.
 */
package com.fw.gps.chezaixian.ui.fragment;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.chezaixian.ui.activity.LoginActivity;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDeviceInfo extends BaseFragment implements
        WebService.WebServiceListener, View.OnClickListener {
	private String FirstLogin;
	private int deviceId;
	private String DeviceTypeId;
	private boolean isDisappear;
	/**
	 * Makes both the back and right icons visible and routes their taps to onClick; the title text
	 * set here is replaced in initViews.
	 */
	private void initTitle() {
        TextView textView = (TextView) 
        		findViewById(R.id.rl_title_bar).findViewById(R.id.tv_titile);
        textView.setText(R.string.device_info_title);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_right).setVisibility(View.VISIBLE);
		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_right).setOnClickListener(this);
    }

	@Override
	protected void initViews() {
		setContentView(R.layout.fragment_device_info);
		// getArguments() must be non-null here; a missing DeviceId key gives 0, which is then sent
		// as the device id.
		deviceId = this.getArguments().getInt("DeviceId", 0);
		initTitle();
		// Overwrites the title from initTitle with the stored track car info until a successful
		// reply replaces it with the car name or SN.
		String trackCarInfo=AppData.GetInstance(mContext).getTrackCarInfo();
		FirstLogin =AppData.GetInstance(mContext).getFirstLogin();
		TextView textView = (TextView) 
        		findViewById(R.id.rl_title_bar).findViewById(R.id.tv_titile);
		textView.setText(trackCarInfo);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requests again on every resume, so returning to this screen refreshes the data.
		LoadData();
	}

	private void LoadData() {
		WebService service = new WebService(mContext,
				0, true, "GetTheDevice");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", AppData.GetInstance(mContext).getUserId());
		params.put("loginId", AppData.GetInstance(mContext).getLoginId());
		params.put("deviceId", deviceId);

		service.addWebServiceListener(this);
		service.SyncGet(params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back: 
			// Back closes the whole host activity, not just this fragment.
			getActivity().finish();
			break;
			case R.id.iv_right:
				LoadData();
			break;
		}
	}

	@Override
	public void onWebServiceReceive(String method, int tag, String json) {
		// getString throws JSONException on any missing key, which ends the whole
		// fill; fields set before that key keep their new text and the rest keep their old text.
		if (!isAdded()) { // 如果fragment还没Add到activity上，则不接受服务器返回的数据
			return;
		}
		if (TextUtils.isEmpty(json)) {
			Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		try {
			JSONObject jo = new JSONObject(json);
			int result = jo.getInt("Result");
			if (result == 1) {
				TextView tv = (TextView) findViewById(R.id.textView_sn);
				tv.setText(jo.getString("SN"));
				
				tv = (TextView) findViewById(R.id.textView_group);
				tv.setText(jo.getString("Group"));
				
				tv = (TextView) findViewById(R.id.textView_locationtime);
				tv.setText(jo.getString("StateTime"));
				
				tv = (TextView) findViewById(R.id.textView_updatetime);
				tv.setText(jo.getString("StateUpdateTime"));
				String carStatus=jo.getString("StateCarStatus");
				// Only one marker is translated: "ACC开" is checked first, so a status holding both
				// markers only gets "ACC开" replaced. replace swaps every occurrence, e.g.
				// "ACC开,定位" becomes "启动行驶,定位".
				if(carStatus.indexOf("ACC开")!=-1){
					 carStatus = carStatus.replace("ACC开", "启动行驶");
				}else if(carStatus.indexOf("ACC关")!=-1){
					carStatus = carStatus.replace("ACC关", "熄火");
				}
				
				tv = (TextView) findViewById(R.id.textView_devicestatus);
				// Device status is shown as received; only the car status gets the translated
				// text.
				tv.setText(jo.getString("StateStatus"));
				
				tv = (TextView) findViewById(R.id.textView_carstatus);
				tv.setText(carStatus);
				
				tv = (TextView) findViewById(R.id.textView_devicetype);
				tv.setText(jo.getString("DeviceType"));
				
				tv = (TextView) findViewById(R.id.textView_car);
				tv.setText(jo.getString("Car"));
				
				// With an empty Car value the title falls back to the SN, e.g. Car "" and SN "123"
				// gives title "123".
				if(jo.getString("Car").equals("")){
					tv = (TextView) findViewById(R.id.rl_title_bar).findViewById(R.id.tv_titile);
					tv.setText(jo.getString("SN"));
				}else{
					tv = (TextView) findViewById(R.id.rl_title_bar).findViewById(R.id.tv_titile);
					tv.setText(jo.getString("Car"));
				}
				
				DeviceTypeId=jo.getString("DeviceTypeId");
				// Runs under the same condition as the empty-Car title fallback above: only
				// devices with no car take this branch.
				if( !(jo.getString("Car")!=null && jo.getString("Car").length() != 0 )){      //没有车辆信息
					Log.i("deviceinfojsonobject", jo.toString());
					String carNo=  jo.getString("Car");
					String deviceType=jo.getString("DeviceType");

					// The type id is saved to AppData before any of the checks below.
					AppData.GetInstance(mContext).setDeviceTypeId(DeviceTypeId);
					if (deviceType != null) {
						// At most the first three characters of DeviceType.
						String cDeviceType = deviceType.substring(0, Math.min(3, deviceType.length()));
						//车机类型
						if (
								DeviceTypeId.equals("12") || DeviceTypeId.equals("13")|| DeviceTypeId.equals("26") || DeviceTypeId.equals("27")) {
							// Type ids 12, 13, 26 and 27 reset the static LoginActivity.mCheckAcc
							// to 0 and clear isDisappear whatever the status says.
							LoginActivity.mCheckAcc = 0;
							isDisappear = false;
						} else {
							// For other types, an offline status clears isDisappear and any other
							// non-empty status sets it. An empty status only shows a toast and
							// leaves isDisappear as it was.
							if (jo.getString("StateStatus").contains("离线")) {
								isDisappear = false;
							}else if (jo.getString("StateStatus") != null
									&& jo.getString("StateStatus").length() > 0) {
								String IsAccStr = jo.getString("StateStatus");
								isDisappear = true;

							} else {
								Toast.makeText(
										mContext.getApplicationContext(),
										"设备无数据，不能安装", Toast.LENGTH_SHORT).show();
							}
						}
					}

				}

				tv = (TextView) findViewById(R.id.textView_carowner);
				tv.setText(jo.getString("CarOwner"));
				
				tv = (TextView) findViewById(R.id.textView_carmodel);
				tv.setText(jo.getString("CarModel"));
				
				tv = (TextView) findViewById(R.id.textView_salesman);
				tv.setText(jo.getString("CarSalesmanName"));
				
				tv = (TextView) findViewById(R.id.textView_servicetype);
				// "0" shows 租用 and any other integer shows 买断. An empty value leaves the view's
				// earlier text. The value must parse as an integer.
				if(jo.getString("ServiceType")!=null && jo.getString("ServiceType").length() > 0){
					if(Integer.parseInt(jo.getString("ServiceType"))==0){
						tv.setText("租用");
					}else{
						tv.setText("买断");
					}
				}
				
				tv = (TextView) findViewById(R.id.textView_servicestart);
				tv.setText(jo.getString("StartDate"));
				
				tv = (TextView) findViewById(R.id.textView_serviceend);
				tv.setText(jo.getString("EndDate"));
			}else if (result == 1001) {
                Toast.makeText(mContext,
                		jo.getString("Message"), Toast.LENGTH_SHORT)
                        .show();
                getActivity().setResult(1001);
                getActivity().finish();
			} else {
				// Any other result code only shows the server's Message text.
				Toast.makeText(mContext,
						jo.getString("Message"), Toast.LENGTH_SHORT)
						.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handMessage(Message msg) {

	}
}
