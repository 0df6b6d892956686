/*
 * Shows the commands a device can be sent and sends the chosen one to the web service. initViews
 * reads the device id from the fragment arguments and calls LoadData. The GetTheDevice reply is
 * handled in onWebServiceReceive, which sets DeviceTypeId and then fills the shared list through
 * updateList. Tapping a row opens a dialog built in showAlertDialog that collects any parameters
 * and calls sendCommand; the SendCommand reply comes back to the same listener and is shown as a
 * toast. Until DeviceTypeId is set, row taps and the history link do nothing, and a 1001 result
 * from either request closes the host activity with result code 1001.
 */
package com.fw.gps.chezaixian.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.chezaixian.ui.activity.DeviceHistoryCommandActivity;
import com.fw.gps.chezaixian.ui.activity.LoginActivity;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送指令
 */
public class FragmentDeviceCommandSend extends BaseFragment implements
		WebService.WebServiceListener, View.OnClickListener {

	private ListView listView;
	/**
	 * Command labels shown by the adapter. Their order is also the position numbering that
	 * showAlertDialog switches on, so any reordering must be mirrored there.
	 */
	private List<String> list;
	private MyListAdapter myListAdapter;
	/**
	 * Id of the device that both requests target, read from the "DeviceId" argument; it is 0 when
	 * the key is absent.
	 */
	private int deviceId;
	/**
	 * Type id from the GetTheDevice reply. It stays null until that reply succeeds, and while it
	 * is empty the menu taps and the history link are inactive.
	 */
	private String DeviceTypeId;
	

	/**
	 * Sets up the shared title bar. The back arrow and the right-hand text both route to this
	 * fragment's onClick, and the right icon is hidden so the history text shows in its place.
	 */
	private void initTitle() {
		((TextView) findViewById(R.id.rl_title_bar).findViewById(R.id.tv_titile))
				.setText(R.string.cmd_send_title);
		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back)
				.setVisibility(View.VISIBLE);
		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back)
				.setOnClickListener(this);
		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_right)
				.setVisibility(View.GONE);
		findViewById(R.id.rl_title_bar).findViewById(R.id.tv_right)
				.setVisibility(View.VISIBLE);
		findViewById(R.id.rl_title_bar).findViewById(R.id.tv_right)
				.setOnClickListener(this);
		((TextView) findViewById(R.id.rl_title_bar).findViewById(R.id.tv_right)).setText(R.string.cmd_history_record_title);
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.fragment_device_command_send);
		// getArguments() must be non-null at this point; if the key is missing, device 0 is used.
		deviceId = getArguments().getInt("DeviceId", 0);
		initTitle();
		// The list starts empty and the adapter reads it live, so no rows appear until updateList
		// runs after the device reply.
		list = new LinkedList<String>();
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(mContext);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					// Taps before the device reply arrives are ignored, because DeviceTypeId and
					// the menu are filled by the same reply.
					if(!TextUtils.isEmpty(DeviceTypeId)){													
						showAlertDialog(position);
					}
			}
		});	
		// Starts the device lookup; its reply drives the rest of the screen.
		LoadData();
	}

	
	/**
	 * Appends the labels in the fixed order showAlertDialog expects. Positions 0 and 1 are
	 * interval and speeding, 2 and 3 are the type-dependent pair, and 4 to 9 are reset, IP, APN,
	 * GPS on, GPS off and listen.
	 */
	private void updateList() {
		if(!TextUtils.isEmpty(DeviceTypeId)){											
			list.add("回传间隔");
			list.add("超速设置");
			// Only type "14" swaps the pair at positions 2 and 3 for the recording labels. The
			// list holds ten entries either way, so the later positions keep their numbers.
			if(DeviceTypeId.equals("14"))//录音设备
			{
				list.add("开始录音");
				list.add("停止录音");
			}
			else
			{
				list.add("断油电");
				list.add("恢复油电");
			}
			
			list.add("终端复位");
			list.add("更改IP");
			list.add("设置APN");
			list.add("启用GPS");
			list.add("禁用GPS");
			list.add("监听");
			
			// Makes the ListView re-read list after the additions.
			myListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adds nothing beyond the base class; screen setup happens in initViews.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Adapter over the fragment's list field, so it sees every change once it is notified.
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the label; labels are read from list directly
			// wherever they are needed.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout tv = null;
			// Inflates a row only when no recycled view is offered. Otherwise the old
			// RelativeLayout is reused and only its text is replaced.
			if (convertView == null) {
				tv = (RelativeLayout) (LayoutInflater.from(mContext)
						.inflate(R.layout.layout_device_command_send_item,
								parent, false));
			} else {
				tv = (RelativeLayout) convertView;
			}
			((TextView) tv.findViewById(R.id.textView_name)).setText(list
					.get(position));
			return tv;
		}
	}

	/**
	 * Builds a dialog for the tapped position and maps it to a command type for sendCommand.
	 * Positions 0 and 1 send types 1 and 2 with two numbers; 2 and 3 send type 3 with "1" or "0";
	 * 4 sends type 4 with no values; 5 sends server and port as type 5; 6 sends an APN as type 6;
	 * 7 and 8 send type 7 with "1" or "0"; 9 sends a callback number as type 8. Any other position
	 * shows nothing.
	 */
	private void showAlertDialog(final int position) {
		switch (position) {
		case 0:
			{
				// The fields are built in code on each call, so a reopened dialog always starts
				// blank.
				LinearLayout ll = new LinearLayout(mContext);
				ll.setOrientation(LinearLayout.VERTICAL);
				final EditText etInterval1 = new EditText(mContext);
				final EditText etInterval2 = new EditText(mContext);
				
		        etInterval1.setTextColor(getResources().getColor(R.color.color_black_262626));
		        etInterval1.setHintTextColor(getResources().getColor(R.color.color_gray_8a8a8a));
		        etInterval2.setTextColor(getResources().getColor(R.color.color_black_262626));
		        etInterval2.setHintTextColor(getResources().getColor(R.color.color_gray_8a8a8a));
				
				etInterval1.setInputType(InputType.TYPE_CLASS_NUMBER);
				etInterval2.setInputType(InputType.TYPE_CLASS_NUMBER);
				etInterval1.setHint("ACC开上报间隔");
				etInterval1.setFocusable(true);
				etInterval2.setHint("休眠上报间隔");
				etInterval2.setFocusable(true);
				ll.addView(etInterval1);
				ll.addView(etInterval2);
				
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
				mBuilder.setTitle(list.get(position)).setView(ll)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
						
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String et1 = etInterval1.getText().toString();
										String et2 = etInterval2.getText().toString();
										// An empty field reopens a fresh dialog for the same
										// position instead of sending, and anything typed in the
										// other field is lost.
										if(et1.length()==0)
										{
											showAlertDialog(position);
										}
										else
										{
											if(et2.length()==0)
											{
												showAlertDialog(position);
											}
											else
											{
												// Both values are sent as raw strings. For example,
												// entering 30 and 600 sends type 1 with content1
												// "30" and content2 "600".
												sendCommand(1, et1, et2);	
											}
										}
									}
								});
				mBuilder.create();
				mBuilder.show();
			}
			break;
		case 1:
		{
				LinearLayout ll = new LinearLayout(mContext);
				ll.setOrientation(LinearLayout.VERTICAL);
				final EditText etInterval1 = new EditText(mContext);
				final EditText etInterval2 = new EditText(mContext);
				
		        etInterval1.setTextColor(getResources().getColor(R.color.color_black_262626));
		        etInterval1.setHintTextColor(getResources().getColor(R.color.color_gray_8a8a8a));
		        etInterval2.setTextColor(getResources().getColor(R.color.color_black_262626));
		        etInterval2.setHintTextColor(getResources().getColor(R.color.color_gray_8a8a8a));
				
				etInterval1.setInputType(InputType.TYPE_CLASS_NUMBER);
				etInterval2.setInputType(InputType.TYPE_CLASS_NUMBER);
				// The threshold in km/h and the duration in seconds are sent as content1 and
				// content2 of type 2.
				etInterval1.setHint("超速阀值(km/h)");
				etInterval1.setFocusable(true);
				etInterval2.setHint("持续时间(秒)");
				etInterval2.setFocusable(true);
				ll.addView(etInterval1);
				ll.addView(etInterval2);
				
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
				mBuilder.setTitle(list.get(position)).setView(ll)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String et1 = etInterval1.getText().toString();
										String et2 = etInterval2.getText().toString();
										if(et1.length()==0)
										{
											showAlertDialog(position);
										}
										else
										{
											if(et2.length()==0)
											{
												showAlertDialog(position);
											}
											else
											{
												sendCommand(2, et1, et2);	
											}
										}
									}
								});
				mBuilder.create();
				mBuilder.show();														
			}
			break;

		case 2://断油电
			{
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
				mBuilder.setTitle(list.get(position)).setMessage("请确定要发送该指令")
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Whichever labels updateList placed at position 2,
										// confirming sends type 3 with "1"; position 3 sends the
										// same type with "0".
										sendCommand(3, "1", "");
									}
								});
				mBuilder.create();
				mBuilder.show();
			}
			break;
		case 3://恢复油电
			{
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
				mBuilder.setTitle(list.get(position)).setMessage("请确定要发送该指令")
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand(3, "0", "");
									}
								});
				mBuilder.create();
				mBuilder.show();
			}
			break;
		case 4://终端复位
			{
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
				mBuilder.setTitle(list.get(position)).setMessage("请确定要发送该指令")
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Reset carries no values, so both contents are sent as
										// empty strings.
										sendCommand(4, "", "");
									}
								});
				mBuilder.create();
				mBuilder.show();
			}
			break;
		case 5://更改IP
			{
				LinearLayout ll = new LinearLayout(mContext);
				ll.setOrientation(LinearLayout.VERTICAL);
				final EditText etInterval1 = new EditText(mContext);
				final EditText etInterval2 = new EditText(mContext);
				ll.setBackgroundColor(getResources().getColor(R.color.page_bg));
				
		        etInterval1.setTextColor(getResources().getColor(R.color.color_black_262626));
		        etInterval1.setHintTextColor(getResources().getColor(R.color.color_gray_8a8a8a));
		        etInterval2.setTextColor(getResources().getColor(R.color.color_black_262626));
		        etInterval2.setHintTextColor(getResources().getColor(R.color.color_gray_8a8a8a));					
				
				// The server field takes free text, so hostnames or dotted addresses can be typed;
				// the port field accepts digits only.
				etInterval1.setInputType(InputType.TYPE_CLASS_TEXT);
				etInterval2.setInputType(InputType.TYPE_CLASS_NUMBER);
				etInterval1.setHint("服务器");
				etInterval1.setFocusable(true);
				etInterval2.setHint("端口");
				etInterval2.setFocusable(true);
				ll.addView(etInterval1);
				ll.addView(etInterval2);
				
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
				mBuilder.setTitle(list.get(position)).setView(ll)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {															
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String et1 = etInterval1.getText().toString();
										String et2 = etInterval2.getText().toString();
										if(et1.length()==0)
										{
											showAlertDialog(position);
										}
										else
										{
											if(et2.length()==0)
											{
												showAlertDialog(position);
											}
											else
											{
												// The server text and the port digits are sent as
												// content1 and content2 of type 5.
												sendCommand(5, et1, et2);	
											}
										}
									}
								});
				mBuilder.create();
				mBuilder.show();
			}
			break;
		case 6://设置APN
			{
				LinearLayout ll = new LinearLayout(mContext);
				ll.setOrientation(LinearLayout.VERTICAL);
				final EditText etInterval1 = new EditText(mContext);
				
		        etInterval1.setTextColor(getResources().getColor(R.color.color_black_262626));
		        etInterval1.setHintTextColor(getResources().getColor(R.color.color_gray_8a8a8a));					
				
				etInterval1.setInputType(InputType.TYPE_CLASS_TEXT);
				etInterval1.setHint("APN");
				etInterval1.setFocusable(true);
				ll.addView(etInterval1);
				
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
				mBuilder.setTitle(list.get(position)).setView(ll)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String et1 = etInterval1.getText().toString();
										if(et1.length()==0)
										{
											showAlertDialog(position);
										}
										else
										{
											// APN needs only one value, so content2 is sent empty.
											sendCommand(6, et1, "");
										}
									}
								});
				mBuilder.create();
				mBuilder.show();
			}
			break;
		case 7://开启GPS
			{
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
				mBuilder.setTitle(list.get(position)).setMessage("请确定要发送该指令")
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// GPS on and GPS off share type 7 and differ only in
										// content1.
										sendCommand(7, "1", "");
									}
								});
				mBuilder.create();
				mBuilder.show();
			}
			break;
		case 8://关闭GPS
			{
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
				mBuilder.setTitle(list.get(position)).setMessage("请确定要发送该指令")
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										sendCommand(7, "0", "");
									}
								});
				mBuilder.create();
				mBuilder.show();
			}
			break;
		case 9://监听
			{
				LinearLayout ll = new LinearLayout(mContext);
				ll.setOrientation(LinearLayout.VERTICAL);
				final EditText etInterval1 = new EditText(mContext);																				
		        etInterval1.setTextColor(getResources().getColor(R.color.color_black_262626));
		        etInterval1.setHintTextColor(getResources().getColor(R.color.color_gray_8a8a8a));					
				etInterval1.setInputType(InputType.TYPE_CLASS_NUMBER);
				// Limits the callback number to 20 characters.
				etInterval1.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
				etInterval1.setHint("回拨电话");
				etInterval1.setFocusable(true);
				ll.addView(etInterval1);
				
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
				mBuilder.setTitle(list.get(position)).setView(ll)
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String et1 = etInterval1.getText().toString();
										if(et1.length()==0)
										{
											showAlertDialog(position);
										}
										else
										{
											// The number is sent as content1 of type 8; content2
											// stays empty.
											sendCommand(8, et1, "");	
										}
									}
								});
				mBuilder.create();
				mBuilder.show();
			}
			break;
		default:
			break;
		}
	}

	
	/**
	 * Sends one command through the SendCommand method with the stored user and login ids. The
	 * request is tagged 0, the value handled by the what == 0 branch of onWebServiceReceive. Both
	 * content keys are always sent, as empty strings when a command does not use them.
	 */
	private void sendCommand(int intCmd,String content1,String content2){
		WebService service = new WebService(mContext, 0, true, "SendCommand");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", AppData.GetInstance(mContext).getUserId());
		map.put("loginId", AppData.GetInstance(mContext).getLoginId());	
		map.put("content1", content1);
		map.put("content2", content2);		
		map.put("deviceId", deviceId);
		map.put("type", intCmd);
		
		// The listener is registered before the request is issued, so the reply is delivered back
		// to this fragment.
		service.addWebServiceListener(FragmentDeviceCommandSend.this);
		service.SyncGet(map);
    }

	/**
	 * Asks GetTheDevice for this device's details. The request is tagged 1 to match the what == 1
	 * branch, which sets DeviceTypeId and fills the menu.
	 */
	private void LoadData() {
		WebService service = new WebService(mContext, 1, true, "GetTheDevice");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", AppData.GetInstance(mContext).getUserId());
		map.put("loginId", AppData.GetInstance(mContext).getLoginId());
		map.put("deviceId", deviceId);
		service.addWebServiceListener(FragmentDeviceCommandSend.this);
		service.SyncGet(map);
	}

	/**
	 * Handles the title bar. Back finishes the host activity; the history link opens the history
	 * screen with the device id and type, but only once the type is known.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.iv_back:
			getActivity().finish();
			break;
		case R.id.tv_right:
			if(!TextUtils.isEmpty(DeviceTypeId)){		
				intent = new Intent(mContext, DeviceHistoryCommandActivity.class);
				intent.putExtra("DeviceId", deviceId);
				intent.putExtra("DeviceTypeId", DeviceTypeId);
				startActivityForResult(intent, 0);
			}
			break;
		default:
			break;
		}
	}


	/**
	 * Dispatches replies by what: 1 is the device lookup and 0 is a command result.
	 */
	@Override
	public void onWebServiceReceive(String methodname, int what, String result) {
		// A reply can arrive after the fragment is detached; returning early avoids touching
		// resources or the activity at that point.
		if (!isAdded()) {
			// 这里进行判断解决当前fragment detached from activity
			return;
		}
		// An empty or null reply shows the no-data toast for either request.
		if (TextUtils.isEmpty(result)) {
			Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_SHORT).show();
			return;
		}
		if (what == 1) {
			int intResult = 0;
			try {
				JSONObject jsonobject = new JSONObject(result);
				// getInt and getString throw JSONException when a key is missing. That exception
				// lands in the catch below and skips updateList, so the menu stays empty and taps
				// stay inert.
				intResult = jsonobject.getInt("Result");
				if (intResult == 1) {
					String carStatus = jsonobject.getString("StateCarStatus");
					if(carStatus.indexOf("ACC开") != -1){
						carStatus = carStatus.replace("ACC开", "启动行驶");
					}else if(carStatus.indexOf("ACC关") != -1){
						carStatus = carStatus.replace("ACC关", "熄火");
					}
					// Assigned before the branches below, so the menu, the history link and later
					// taps all see the value.
					DeviceTypeId = jsonobject.getString("DeviceTypeId");
					if (jsonobject.getString("Car") != null
							&& jsonobject.getString("Car").length() != 0) {
						
					} else {
						Log.i("deviceinfojsonobject", jsonobject.toString());
						String carNo = jsonobject.getString("Car");
						String deviceName = jsonobject.getString("DeviceType");						
			            
			            // Shared app data receives the type id only on this path, where the Car
			            // field is empty.
			            AppData.GetInstance(mContext).setDeviceTypeId(DeviceTypeId);
						if (deviceName != null) {
							// Math.min keeps substring in range for names shorter than three
							// characters; for example, "AB" stays "AB".
							String typePrefix = deviceName.substring(0, Math.min(3, deviceName.length()));						
							// For type ids 12, 13, 26 and 27, the login screen's static mCheckAcc
							// flag is reset to 0; all other types check StateStatus instead.
							if(DeviceTypeId.equals("12")||DeviceTypeId.equals("13")||DeviceTypeId.equals("26")
									||DeviceTypeId.equals("27"))
							{
								LoginActivity.mCheckAcc = 0;
							}
							else if (!(jsonobject.getString("StateStatus") .contains("离线"))) {
								String stateStatus = "";
								if (jsonobject.getString("StateStatus") != null
										&& jsonobject.getString("StateStatus")
												.length() > 0) {
									stateStatus = jsonobject.getString("StateStatus");																	
								} else {
									Toast.makeText(
											mContext.getApplicationContext(),
											"设备无数据，不能安装", Toast.LENGTH_SHORT)
											.show();
								}
							}
						}
					}
					if (jsonobject.getString("ServiceType") != null
							&& jsonobject.getString("ServiceType").length() > 0) {						
						int intServiceType = Integer.parseInt(jsonobject.getString("ServiceType"));
						
					}
					// Reached only when Result is 1 and every key read above was present.
					updateList();
				} else if (intResult == 1001) {
					Toast.makeText(mContext, jsonobject.getString("Message"), Toast.LENGTH_SHORT).show();
					// The reply arrives asynchronously, so getActivity() is checked before result
					// code 1001 is set and the activity is finished.
					if (getActivity() != null) {
						getActivity().setResult(1001);
						getActivity().finish();
					}
				} else {
					Toast.makeText(mContext, jsonobject.getString("Message"), Toast.LENGTH_SHORT).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (what == 0) {
			// Command replies only report back: the server's Message is toasted, and a 1001 result
			// ends the activity the same way the device lookup does.
			int intResult = 0;
			JSONObject jsonobject = null;
			try {
				jsonobject = new JSONObject(result);
				intResult = jsonobject.getInt("Result");
				if (intResult == 1001) {
					Toast.makeText(mContext, jsonobject.getString("Message"), Toast.LENGTH_SHORT).show();
					if (getActivity() != null) {
						getActivity().setResult(1001);
						getActivity().finish();
					}
				} else {
					Toast.makeText(mContext, jsonobject.getString("Message"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * No messages are handled here.
	 */
	@Override
	public void handMessage(Message msg) {

	}
}
