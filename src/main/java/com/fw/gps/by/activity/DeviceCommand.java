/*
 * Shows the command history of one device, fetched from the CommandList web service, and opens
 * DeviceCommandSend to issue new commands. loadData sends the user, login and device ids;
 * onWebServiceReceive parses the reply into list, which MyListAdapter turns into rows labelled
 * from Type, Content, Sendtype and DeviceTypeId. Result 1001, from the server or from
 * DeviceCommandSend, is passed on to this activity's caller with setResult(1001) before it
 * finishes.
 */
package com.fw.gps.by.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCommand extends Activity implements WebService.WebServiceListener{
	/**
	 * deviceId and DeviceTypeId come from the launching intent and are forwarded to
	 * DeviceCommandSend; DeviceTypeId also changes the labels of type 3 rows.
	 */
	private int deviceId = 0;
	private String DeviceTypeId;
	private TextView mTextEmpty;
	/**
	 * list is shared by the web service callback and MyListAdapter; it is created in onCreate
	 * before the first loadData call.
	 */
	private List<JSONObject> list = null;
	private MyListAdapter myListAdapter;
	private ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.device_command);

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				finish();
			}
		});
        
        findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Clearing and notifying first empties the screen while the request runs; a
				// successful reply fills list again.
				list.clear();
				myListAdapter.notifyDataSetChanged();
				loadData();
			}
		});
        
        findViewById(R.id.button_command).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent it =new Intent();
				it.putExtra("DeviceId", deviceId);
				it.putExtra("DeviceTypeId", DeviceTypeId);
				it.setClass(DeviceCommand.this, DeviceCommandSend.class);
				// onActivityResult only reacts to result code 1001, so commands sent there show up
				// here only after a refresh.
				startActivityForResult(it, 0);
			}
		});
        
        mTextEmpty = (TextView)findViewById(R.id.textView_Empty);
        // The empty-state text stays hidden until a successful reply turns out to have no rows.
        mTextEmpty.setVisibility(View.INVISIBLE);
		list = new LinkedList<JSONObject>();
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(DeviceCommand.this);
        listView.setAdapter(myListAdapter);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setTextFilterEnabled(true);
        deviceId = getIntent().getIntExtra("DeviceId", 0);
        DeviceTypeId = getIntent().getStringExtra("DeviceTypeId");
        listView.bringToFront();
        loadData();
	}
	
	private void loadData() {
		// "CommandList" names the remote method; replies arrive in onWebServiceReceive because
		// this activity registers itself as the listener.
		WebService m_WebService = new WebService(this, 0, true, "CommandList");
		HashMap<String, Object> ht = new HashMap<String, Object>();
		ht.put("userId", AppData.GetInstance(this).getUserId());
		ht.put("loginId", AppData.GetInstance(this).getLoginId());
		ht.put("deviceId", deviceId);
		ht.put("Sendtype", "1");
		m_WebService.addWebServiceListener(this);
		m_WebService.SyncGet(ht);
	}

	
	public void onWebServiceReceive(String method, int flag,
			String result) {
		// Replies with a non-zero flag are dropped quietly and the current rows stay.
		if (flag==0){
			try {
				JSONObject jsResonse= new JSONObject(result);
				int iResult = jsResonse.getInt("Result");
				// Result 1 replaces the rows, 1001 shows the message and ends this screen for the
				// caller, and any other value only shows the server's Message.
				if (iResult == 1){
					list.clear();
					JSONArray jsonArray = jsResonse.getJSONArray("List");

					// The loop runs from last to first, so rows appear in reverse server order: a
					// reply [A, B, C] is shown as C, B, A.
					for (int i = jsonArray.length()-1; i >= 0; i--) {
						// Only Types 1 to 8 are kept and any other number is skipped; a Type that
						// is not an integer throws NumberFormatException, which is not caught
						// here.
						switch (Integer.parseInt(jsonArray.getJSONObject(i).getString("Type"))) {
							case 1://回传间隔
								list.add(jsonArray.getJSONObject(i));
								break;
							case 2://超速设置
								list.add(jsonArray.getJSONObject(i));
								break;
							case 3://断油电/恢复
								list.add(jsonArray.getJSONObject(i));
								break;
							case 4://复位
								list.add(jsonArray.getJSONObject(i));
								break;
							case 5://设置IP
								list.add(jsonArray.getJSONObject(i));
								break;
							case 6://设置APN
								list.add(jsonArray.getJSONObject(i));
								break;
							case 7://启用/禁用GPS
								list.add(jsonArray.getJSONObject(i));
								break;
							case 8://监听
								list.add(jsonArray.getJSONObject(i));
								break;
						}
					}
					// The empty text shows only when no row of Types 1 to 8 arrived.
					myListAdapter.notifyDataSetChanged();
					if (list.size() > 0) mTextEmpty.setVisibility(View.INVISIBLE);
					else mTextEmpty.setVisibility(View.VISIBLE);
				}else if(iResult == 1001){
					Toast.makeText(DeviceCommand.this, jsResonse.getString("Message"),Toast.LENGTH_SHORT).show();
					// setResult must come before finish so the caller receives 1001.
					setResult(1001);
					finish();
					return ;
				}else{
					Toast.makeText(DeviceCommand.this, jsResonse.getString("Message"),Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes 1001 from DeviceCommandSend on to this screen's own caller.
		if (resultCode == 1001) {
			setResult(1001);
			finish();
		}
	}

	/**
	 * Reads the outer list directly, so notifyDataSetChanged must follow every change to list.
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return list.size();
		}

		/**
		 * getItem returns the position itself as the item, not the row's JSONObject.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			RelativeLayout layout = null;
			// A recycled row is reused as is, and every text on it is set again below.
			if (convertView == null) {
				layout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.device_command_item, parent, false);
			} else {
				layout = (RelativeLayout) convertView;
			}
			TextView textView_name = (TextView)layout.findViewById(R.id.textView_name);
			TextView textView_status = (TextView)layout.findViewById(R.id.textView_status);
			TextView textView_createtime = (TextView)layout.findViewById(R.id.textView_createtime);
			TextView textView_updatetime = (TextView)layout.findViewById(R.id.textView_updatetime);

	    	try {
	    		// A missing key makes getString throw JSONException, leaving the later texts of a
	    		// recycled row as the previous row set them.
	    		textView_status.setText(list.get(position).getString("Status").trim());
	    		textView_createtime.setText(list.get(position).getString("CreateName").trim());
	    		textView_updatetime.setText(list.get(position).getString("UpdateTime").trim());
	    		String sendtype = list.get(position).getString("Sendtype").trim();

				// The label is the command name for Type, plus "(web)" when Sendtype is "0" and
				// "(app)" for any other value.
				switch (Integer.parseInt(list.get(position).getString("Type"))) {
					case 1://回传间隔
						if (sendtype.equals("0"))
							textView_name.setText("回传间隔(web)");
						else
							textView_name.setText("回传间隔(app)");
						break;
					case 2://超速设置
						if (sendtype.equals("0"))
							textView_name.setText("超速设置(web)");
						else
							textView_name.setText("超速设置(app)");
						break;
					case 3://断油电/恢复
						// For Type 3, Content 0 gives the restore label and other values the cut
						// label; DeviceTypeId "14" uses the recording stop/start labels instead.
						if (Integer.parseInt(list.get(position).getString("Content")) == 0){
							if (DeviceTypeId.equals("14")){
								if (sendtype.equals("0"))
									textView_name.setText("停止录音(web)");
								else
									textView_name.setText("停止录音(app)");
							}else{
								if (sendtype.equals("0"))
									textView_name.setText("恢复油电(web)");
								else
									textView_name.setText("恢复油电(app)");
							}
						}else{
							if (DeviceTypeId.equals("14")){
								if (sendtype.equals("0"))
									textView_name.setText("开始录音(web)");
								else
									textView_name.setText("开始录音(app)");
							}else{
								if (sendtype.equals("0"))
									textView_name.setText("断油电(web)");
								else
									textView_name.setText("断油电(app)");
							}
						}
						break;
					case 4://复位
						if (sendtype.equals("0"))
							textView_name.setText("终端复位(web)");
						else
							textView_name.setText("终端复位(app)");
						break;
					case 5://设置IP
						if (sendtype.equals("0"))
							textView_name.setText("更改IP(web)");
						else
							textView_name.setText("更改IP(app)");
						break;
					case 6://设置APN
						if (sendtype.equals("0"))
							textView_name.setText("设置APN(web)");
						else
							textView_name.setText("设置APN(app)");
						break;
					case 7://启用/禁用GPS
						// For Type 7, Content 0 gives the disable-GPS label and any other value
						// the enable-GPS label.
						if (Integer.parseInt(list.get(position).getString("Content")) == 0){
							if (sendtype.equals("0"))
								textView_name.setText("禁用GPS(web)");
							else
								textView_name.setText("禁用GPS(app)");
						}else{
							if (sendtype.equals("0"))
								textView_name.setText("启用GPS(web)");
							else
								textView_name.setText("启用GPS(app)");
						}
						break;
					case 8://监听
						if (sendtype.equals("0"))
							textView_name.setText("监听(web)");
						else
							textView_name.setText("监听(app)");
						break;
				}
				// A non-empty Car replaces the command label with Car[CarOwner,CarModel,SN],
				// leaving out an empty owner or model: Car "A1", empty owner, model "M", SN "123"
				// gives "A1[M,123]".
				String carstring = "";
				if (list.get(position).getString("Car") != null &&
						list.get(position).getString("Car").length() > 0) {
					carstring += ""+list.get(position).getString("Car").trim() + "[" ;
					if (list.get(position).getString("CarOwner").length() > 0)
						carstring += list.get(position).getString("CarOwner").trim() + ",";
					if (list.get(position).getString("CarModel").length() > 0)
						carstring += list.get(position).getString("CarModel").trim() + ",";
					carstring += list.get(position).getString("SN").trim() + "]";
					textView_name.setText(carstring);
				}
			} catch (JSONException e) {
				// On a parse error the row is still returned, showing whatever texts were set
				// before the failure.
				e.printStackTrace();
			}

			return layout;
		}
	}
}
