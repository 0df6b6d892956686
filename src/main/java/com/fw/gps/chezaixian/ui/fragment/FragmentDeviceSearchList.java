/*
 * Lists the devices that match a search key from the "SearchDeviceList" service and lets the user
 * tick up to ten of them for monitoring. initViews builds the list and adapter, wires tap to
 * toggle selection and long press to open the Device screen, then calls GetList. refresh repeats
 * GetList, so a key given through setmSearchKey takes effect on the next call. The reply refills
 * the static list, reusing TreeNode objects from MyApplication.listDevice for known ids and
 * dropping expired devices unless the user is a supervisor. The selection is kept as a
 * comma-separated id string, saved to AppData after every tap and sent with each search.
 */
package com.fw.gps.chezaixian.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.by.activity.Device;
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

public class FragmentDeviceSearchList extends BaseFragment implements
		View.OnClickListener, WebService.WebServiceListener {

	private ListView listView;
	private MyListAdapter myListAdapter;
	private String mSearchKey;
	private String selectedDevice;
	/**
	 * Static, so every instance and the adapter share one list; each initViews replaces it with a
	 * new empty list.
	 */
	static List<TreeNode> list;
	MyApplication app;

	@Override
	protected void initViews() {
		setContentView(R.layout.fragment_device_list);
		app = MyApplication.getInstance();
		// Comma-separated DeviceId string; the tap handler edits it and writes it back to AppData.
		selectedDevice = AppData.GetInstance(mContext).getSelectedDevice();

		list = new LinkedList<TreeNode>();

		findViewById(R.id.bt_device_view).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(mContext);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);

		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					// Only 0 and 2 toggle. A row with Selected 1 shows
					// as checked, but tapping it changes nothing. Removal rebuilds the id list
					// without the tapped id, for example "5,7,9" with 7 tapped becomes "5,9".
					// Every entry must parse as an int.
					if (list.get(position).Selected == 2) {
						list.get(position).Selected = 0;
						String[] sd = selectedDevice.split(",");
						selectedDevice = "";
						int selectedDeviceId = list.get(position).Item
								.getInt("DeviceId");
						for (int i = 0; i < sd.length; i++) {
							if (Integer.parseInt(sd[i]) != selectedDeviceId) {
								if (selectedDevice.length() == 0) {
									selectedDevice = sd[i];
								} else {
									selectedDevice += "," + sd[i];
								}
							}
						}
					} else if (list.get(position).Selected == 0) {
						// An empty string still splits into one entry, so the count is 1 with
						// nothing selected. With 10 ids already chosen the count is 10, which
						// exceeds 9, so the tap is refused and the limit of ten holds.
						int selectNumber = selectedDevice.split(",").length;
						if (selectNumber > 9) {
							Toast.makeText(mContext, "最多可同时选择10台设备进行监控",
									Toast.LENGTH_SHORT).show();
							return;
						}
						list.get(position).Selected = 2;
						if (selectedDevice.length() == 0) {
							selectedDevice = list.get(position).Item
									.getString("DeviceId");
						} else {
							selectedDevice += ","
									+ list.get(position).Item.getString("DeviceId");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Saved and redrawn after every tap, even when nothing changed, such as for a row
				// with Selected 1 or after a JSONException.
				AppData.GetInstance(mContext).setSelectedDevice(selectedDevice);
				myListAdapter.notifyDataSetChanged();
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				try {
					// If DeviceId is missing or not numeric, the exception is printed and the
					// Device activity still starts, without the extra.
					intent.putExtra("DeviceId",
							Integer.parseInt(list.get(position).Item
									.getString("DeviceId")));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.setClass(mContext, Device.class);
				startActivityForResult(intent, 0);
				// Closes the host activity right after starting Device, so this list does not stay
				// underneath it.
				getActivity().finish();
				return true;
			}
		});
		GetList();
	}

	public void setmSearchKey(String akey) {
		mSearchKey = akey;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void refresh() {
		GetList();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_device_view:
			// Result code 1005 tells the caller to go to the device view with the current
			// selection.
			getActivity().setResult(1005);
			getActivity().finish();
			break;
		}
	}

	private void GetList() {
		WebService service = new WebService(mContext,
				0, true, "SearchDeviceList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", AppData.GetInstance(mContext).getUserId());
		params.put("loginId", AppData.GetInstance(mContext).getLoginId());
		// mSearchKey is still null if setmSearchKey was not called before initViews runs GetList.
		params.put("search", mSearchKey);
		params.put("selectedDevice", AppData.GetInstance(mContext)
				.getSelectedDevice());

		service.addWebServiceListener(this);
		service.SyncGet(params);
	}
	/**
	 * Current local time in the same pattern that compare_date parses, so the two can be compared.
	 */
	public static String getCurrentTime()
	{
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currTime = formatter.format(currentTime);
		return currTime;
	}
	/**
	 * Returns 1, -1 or 0 for later, earlier or equal. A parse failure in either string also
	 * returns 0, which looks the same as equal.
	 */
	public static int compare_date(String DATE1, String DATE2) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date dt1 = sdf.parse(DATE1);
			Date dt2 = sdf.parse(DATE2);
			if (dt1.getTime() > dt2.getTime()) {
				return 1;
			} else if (dt1.getTime() < dt2.getTime()) {
				return -1;
			} else {
				return 0;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return 0;
	}

	@Override
	public void onWebServiceReceive(String method, int tag, String json) {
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
				JSONArray ja = jo.getJSONArray("List");
				// The list is cleared before refilling, so a JSONException partway through leaves
				// only the items added so far.
				list.clear();
				for (int i = 0; i < ja.length(); i++) {
					JSONObject item = ja.getJSONObject(i);
					String endDate = item.getString("EndDate");
					// An empty EndDate means no expiry, so the device is always listed.
					if(endDate.length()<=0){
						// Known ids reuse the shared node from MyApplication.listDevice and update
						// its Item and Selected in place. New nodes are not added to that map.
						if (MyApplication.listDevice.containsKey(item.getString("DeviceId"))) {
							MyApplication.listDevice.get(item.getString("DeviceId")).Item=item;
							MyApplication.listDevice.get(item.getString("DeviceId")).Selected=item.getInt("Selected");
							list.add(MyApplication.listDevice.get(item.getString("DeviceId")));
						}else{
							TreeNode node = new TreeNode();
							node.Item = item;
							node.Selected = item.getInt("Selected");
							list.add(node);
						}
						
					}else{
						String IsSupervisor=AppData.GetInstance(mContext).getIsSupervisor();
						// Slashes become dashes and the end of the day is appended, so a device is
						// listed through its whole end day. Now equal to the end of day, or an
						// unparsable date, returns 0 and falls to the supervisor check.
						if (	compare_date(getCurrentTime(),endDate.replaceAll("/","-")+" 23:59:59")==-1) {
							if (MyApplication.listDevice.containsKey(item.getString("DeviceId"))) {
								MyApplication.listDevice.get(item.getString("DeviceId")).Item=item;
								MyApplication.listDevice.get(item.getString("DeviceId")).Selected=item.getInt("Selected");
								list.add(MyApplication.listDevice.get(item.getString("DeviceId")));
							}else{
								TreeNode node = new TreeNode();
								node.Item = item;
								node.Selected = item.getInt("Selected");
								list.add(node);
							}
							
						}else {
							 // Only when IsSupervisor is "1" are devices past their end date
							 // listed; for everyone else they are skipped.
							 if(IsSupervisor.equals("1")){
								 if (MyApplication.listDevice.containsKey(item.getString("DeviceId"))) {
										MyApplication.listDevice.get(item.getString("DeviceId")).Item=item;
										MyApplication.listDevice.get(item.getString("DeviceId")).Selected=item.getInt("Selected");
										list.add(MyApplication.listDevice.get(item.getString("DeviceId")));
									}else{
										TreeNode node = new TreeNode();
										node.Item = item;
										node.Selected = item.getInt("Selected");
										list.add(node);
									}
							}
						}
					}
					
				}
				myListAdapter.notifyDataSetChanged();
				// The toast depends on the server's list length, not on how many items were left
				// after the expiry filter.
				if (ja.length() == 0) {
					Toast.makeText(mContext, "未搜索到任何设备", Toast.LENGTH_SHORT).show();
				}
			} else if (result == 1001) {
				Toast.makeText(mContext, jo.getString("Message"), Toast.LENGTH_SHORT).show();
				getActivity().setResult(1001);
				getActivity().finish();
			} else {
				Toast.makeText(mContext, jo.getString("Message"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handMessage(Message msg) {
	}

	private class MyListAdapter extends BaseAdapter {
		private Context mContext;

		public MyListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the node; rows read the static list directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			RelativeLayout layout;
			// 如果缓存convertView为空，则需要创建View
			if (view == null) {
				layout = (RelativeLayout) LayoutInflater.from(mContext)
						.inflate(R.layout.layout_device_item, parent, false);
			} else {
				layout = (RelativeLayout) view;
			}
			ImageView img_car = (ImageView) layout
					.findViewById(R.id.devicelist_item_imageView);
			ImageView img_status = (ImageView) layout.findViewById(R.id.checkBox_Selected);
			// Selected 1 and 2 both show the checked icon. Any other value keeps whatever icon the
			// recycled row had.
			switch (list.get(position).Selected) {
			case 0:
				img_status.setImageResource(R.drawable.ic_check_blue_off);
				break;
			case 1:
				img_status.setImageResource(R.drawable.ic_check_blue_on);
				break;
			case 2:
				img_status
						.setImageResource(R.drawable.ic_check_blue_on);
				break;
			}
			try {
				// Status values 0 to 3 pick the car icon; other values leave the recycled row's
				// previous image.
				switch (list.get(position).Item.getInt("Status")) {
				case 0:
					img_car.setImageResource(R.drawable.ic_car_offline);
					break;
				case 1:
					img_car.setImageResource(R.drawable.ic_car_normal);
					break;
				case 2:
					img_car.setImageResource(R.drawable.ic_car_normal2);
					break;
				case 3:
					img_car.setImageResource(R.drawable.ic_car_alarm);
					break;
				}
				TextView tv = (TextView) layout
						.findViewById(R.id.devicelist_item_textView_name);

				// The label is the SN unless a car is set. With a car it becomes
				// Car[Owner,Model,SN] with empty parts skipped, e.g. car "A1", empty owner and
				// model "X" give "A1[X,SN]".
				tv.setText(list.get(position).Item.getString("SN").trim());
				if (list.get(position).Item.getString("Car") != null
						&& list.get(position).Item.getString("Car").length() > 0) {
					tv.setText(list.get(position).Item.getString("Car").trim()
							+ "["
							+ (list.get(position).Item.getString("CarOwner")
									.length() > 0 ? list.get(position).Item
									.getString("CarOwner").trim()
									+ "," : "")
							+ (list.get(position).Item.getString("CarModel")
									.length() > 0 ? list.get(position).Item
									.getString("CarModel").trim()
									+ "," : "")
							+ list.get(position).Item.getString("SN").trim()
							+ "]");

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return layout;
		}
	}
}
