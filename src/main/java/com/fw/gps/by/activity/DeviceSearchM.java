/*
 * Shows a searchable device list in which the user marks up to ten devices for monitoring and can
 * open one device's detail screen. onCreate wires the controls and calls GetList, which sends the
 * search text, the user's ids and the stored selection to the "SearchDeviceList" service.
 * onWebServiceReceive rebuilds the shared static list from the reply, filtering out devices whose
 * end date has passed unless the user is a supervisor. Row taps flip a row's Selected flag between
 * 0 and 2 and save the comma-joined id string through AppData. MyListAdapter renders the list from
 * the same static list.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.model.TreeNode;
import com.fw.gps.util.AppData;
import com.fw.gps.util.MyApplication;
import com.fw.gps.util.WebService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSearchM extends Activity implements WebService.WebServiceListener{

	private ListView listView;
	private MyListAdapter myListAdapter;
	/**
	 * Static, so every instance of this screen shares it; onCreate replaces it with an empty list
	 * before the first request.
	 */
	static List<TreeNode> list;
	/**
	 * Comma-joined DeviceId values such as "12,40,7", loaded from AppData and written back after
	 * every row tap.
	 */
	private String selectedDevice;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		//设置内容视图
		this.setContentView(R.layout.devicesearchm);
		
		app = MyApplication.getInstance();
		
		selectedDevice=AppData.GetInstance(this).getSelectedDevice();

		editText_Search=(EditText)findViewById(R.id.editText_Search);
		button_search=(Button)findViewById(R.id.button_search);
		button_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the search button enforces the two-character minimum; the refresh button
				// and the call at the end of onCreate send whatever text is present, including an
				// empty string.
				if(editText_Search.getText().toString().length()<2){
					Toast.makeText(DeviceSearchM.this, "请至少输入两个字符进行搜索", 3000).show(); 
					return;
				}
				GetList();
			}
		});
		// Prefills the search box from the launching Intent's "SearchM" extra so the automatic
		// GetList below searches for it.
		editText_Search.setText(this.getIntent().getStringExtra("SearchM"));
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetList();
			}
		});
		list=new LinkedList<TreeNode>();
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter=new MyListAdapter(this);

		// Cached nodes in this map are reused by onWebServiceReceive, so it must exist before any
		// reply arrives.
		if (app.listDevice == null) 
			app.listDevice = new HashMap<String, TreeNode>();
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,int position, long id) {
				try {
					// Selected 2 means chosen and 0 means not chosen; a row with any other value,
					// such as 1, is left unchanged by a tap.
					if(list.get(position).Selected==2){
						list.get(position).Selected=0;
						// Rebuilds the id string without this device, comparing as integers:
						// "12,40,7" with DeviceId 40 becomes "12,7".
						String[] ary=selectedDevice.split(",");
						selectedDevice="";
						int deviceId=list.get(position).Item.getInt("DeviceId");
						for(int i=0;i<ary.length;i++)
							if(Integer.parseInt(ary[i])!=deviceId)
								if(selectedDevice.length()==0)
									selectedDevice=ary[i];
								else
									selectedDevice+=","+ary[i];
					}
					else if(list.get(position).Selected==0){
						// Splitting counts entries, so ten ids already stored gives 10 and blocks
						// an eleventh. An empty string splits to one entry, which still passes the
						// check.
						if(selectedDevice.split(",").length>9){
							Toast.makeText(DeviceSearchM.this, "最多可同时选择10台设备进行监控", 3000).show(); 
							return;
						}
						list.get(position).Selected=2;
						if(selectedDevice.length()==0)
							selectedDevice=list.get(position).Item.getString("DeviceId");
						else
							selectedDevice+=","+list.get(position).Item.getString("DeviceId");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Persisting before the redraw lets the next GetList send the updated selection as
				// "selectedDevice".
				AppData.GetInstance(DeviceSearchM.this).setSelectedDevice(selectedDevice);
				myListAdapter.notifyDataSetChanged();
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
				Intent intent = new Intent(); 
				try {
					// If DeviceId is not numeric the exception is only printed and Device is still
					// started without the extra.
					intent.putExtra("DeviceId", Integer.parseInt(list.get(position).Item.getString("DeviceId")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.setClass(DeviceSearchM.this, Device.class);
				// With this flag, a result set by Device goes to the activity that started this
				// screen, because this screen finishes right after launching it.
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				DeviceSearchM.this.startActivity(intent);
				finish();
				return true;
			}
		});
		GetList();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private EditText editText_Search;
	private Button button_search;
	/**
	 * Builds the request parameters and registers this activity as the listener, so the reply
	 * arrives in onWebServiceReceive with tag 0.
	 */
	private void GetList(){
		WebService webService = new WebService(DeviceSearchM.this, 0, true, "SearchDeviceList");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("userId", AppData.GetInstance(DeviceSearchM.this).getUserId());
		map.put("loginId", AppData.GetInstance(DeviceSearchM.this).getLoginId());
		map.put("search", editText_Search.getText().toString());
		map.put("selectedDevice", AppData.GetInstance(DeviceSearchM.this).getSelectedDevice());

		webService.addWebServiceListener(DeviceSearchM.this);
		webService.SyncGet(map);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A 1001 result from a screen started here is passed on to this screen's caller, the same
		// way a 1001 reply from the service is.
		if(resultCode==1001){
			setResult(1001);
			finish();
		}
	}
	MyApplication app;
	
	public static String getCurrentTime() {
		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(now);
	}
	/**
	 * Returns 1, -1 or 0 by comparing millisecond times of two "yyyy-MM-dd HH:mm:ss" strings.
	 */
	public static int compare_date(String DATE1, String DATE2) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date dt1 = sdf.parse(DATE1);
			Date dt2 = sdf.parse(DATE2);
			if (dt1.getTime() > dt2.getTime())
				return 1;
			else if (dt1.getTime() < dt2.getTime())
				return -1;
			else
				return 0;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// Unparseable input falls through to 0, which the caller treats the same as a date that
		// has already passed.
		return 0;
	}
	@Override
	public void onWebServiceReceive(String method, int tag, String result) {
		try {
			JSONObject json=new JSONObject(result);
			int Result = json.getInt("Result");
			// Result 1 carries the device array. 1001 shows the message, sets result 1001 and
			// closes the screen. Any other value only shows the message.
			if(Result==1){
				JSONArray jsonArray=json.getJSONArray("List");
				// Clears before refilling, so rows from the previous search disappear even if
				// every new row is filtered out.
				list.clear();
				for(int i=0;i<jsonArray.length();i++){
					JSONObject jsonObject=jsonArray.getJSONObject(i);
					String EndDate=jsonObject.getString("EndDate");
					// An empty EndDate means the device is always listed. Otherwise slashes become
					// dashes and the end of that day is appended, so a "yyyy/MM/dd" date is
					// compared as "yyyy-MM-dd 23:59:59".
					if(EndDate.length()>0){
						String IsSupervisor=AppData.GetInstance(this).getIsSupervisor();
						if(compare_date(getCurrentTime(), EndDate.replaceAll("/","-") +" 23:59:59")==-1){
							// An already cached node is updated in place and its object is added
							// to the list, so other holders of the same node see the new data.
							// Otherwise a new node is created and is not added to the cache.
							if(app.listDevice.containsKey(jsonObject.getString("DeviceId"))){
								app.listDevice.get(jsonObject.getString("DeviceId")).Item=jsonObject;
								app.listDevice.get(jsonObject.getString("DeviceId")).Selected=jsonObject.getInt("Selected");
								list.add(app.listDevice.get(jsonObject.getString("DeviceId")));}
							else{
								TreeNode node=new TreeNode();node.Item=jsonObject;node.Selected=jsonObject.getInt("Selected");list.add(node);
							}
						}
						else{
							// Past its end date, or when the date fails to parse, the device is
							// listed only when the stored supervisor flag is "1".
							if(IsSupervisor.equals("1")){
								if(app.listDevice.containsKey(jsonObject.getString("DeviceId"))){
									app.listDevice.get(jsonObject.getString("DeviceId")).Item=jsonObject;
									app.listDevice.get(jsonObject.getString("DeviceId")).Selected=jsonObject.getInt("Selected");
									list.add(app.listDevice.get(jsonObject.getString("DeviceId")));}
								else{
									TreeNode node=new TreeNode();node.Item=jsonObject;node.Selected=jsonObject.getInt("Selected");list.add(node);
								}
							}
						}
					}
					else{
						if(app.listDevice.containsKey(jsonObject.getString("DeviceId"))){
							app.listDevice.get(jsonObject.getString("DeviceId")).Item=jsonObject;
							app.listDevice.get(jsonObject.getString("DeviceId")).Selected=jsonObject.getInt("Selected");
							list.add(app.listDevice.get(jsonObject.getString("DeviceId")));}
						else{
							TreeNode node=new TreeNode();node.Item=jsonObject;node.Selected=jsonObject.getInt("Selected");list.add(node);
						}
					}
				}
				// The empty-result toast checks the raw array length, so no toast appears when the
				// server returned devices that the date filter then removed.
				myListAdapter.notifyDataSetChanged();
				if(jsonArray.length()==0)
					Toast.makeText(DeviceSearchM.this, "未搜索到任何设备", 3000).show(); 
			}
			else if(Result==1001){
				Toast.makeText(DeviceSearchM.this, json.getString("Message"), 3000).show();
				setResult(1001);
				finish();
			}
			else
				Toast.makeText(DeviceSearchM.this, json.getString("Message"), 3000).show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the outer static list directly; getItem returns the position itself rather than a
	 * node.
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}
		public int getCount() {
			return list.size();
		}
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout view = null;
			if (convertView == null) {
				LayoutInflater mInflater = LayoutInflater.from(mContext);
				view = (RelativeLayout) mInflater.inflate(R.layout.devicelist_item,
						parent, false);
			} else {
				view = (RelativeLayout) convertView;
			}
			ImageView img = (ImageView) view.findViewById(R.id.devicelist_item_imageView);
			ImageView selected=(ImageView)view.findViewById(R.id.checkBox_Selected);
			// A Selected value outside 0 to 2, or a Status outside 0 to 3 below, leaves whatever
			// icon a recycled row view already showed.
			switch(list.get(position).Selected){
				case 0:selected.setImageResource(R.drawable.device_selected_0);break;
				case 1:selected.setImageResource(R.drawable.device_selected_1);break;
				case 2:selected.setImageResource(R.drawable.device_selected_2);break;
			}
			try {
				switch (list.get(position).Item.getInt("Status")) {
				case 0:
					img.setImageResource(R.drawable.car0);
					break;
				case 1:
					img.setImageResource(R.drawable.car1);
					break;
				case 2:
					img.setImageResource(R.drawable.car2);
					break;
				case 3:
					img.setImageResource(R.drawable.car3);
					break;
				}
				TextView txt = (TextView) view.findViewById(R.id.devicelist_item_textView_name);
				txt.setText(list.get(position).Item.getString("SN").trim());
				// With a Car value the label becomes Car[Owner,Model,SN], leaving out empty parts:
				// Car "A1", empty owner and model "X" give "A1[X,SN]". Without a Car value the
				// label is only the SN.
				if(list.get(position).Item.getString("Car")!=null && list.get(position).Item.getString("Car").length()>0)
					txt.setText(list.get(position).Item.getString("Car").trim() + "["
							+ (list.get(position).Item.getString("CarOwner").length() > 0 ? list.get(position).Item.getString("CarOwner").trim()+"," : "")
							+ (list.get(position).Item.getString("CarModel").length() > 0 ? list.get(position).Item.getString("CarModel").trim()+"," : "")
							+ list.get(position).Item.getString("SN").trim() + "]");
					
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}

	}
}
