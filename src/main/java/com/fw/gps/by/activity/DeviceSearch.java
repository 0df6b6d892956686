/*
 * Searches devices by text through the "SearchDeviceList" web call and lists them, each row with a
 * selection icon and a status icon. GetList sends the query, and onWebServiceReceive parses the
 * JSON reply and filters rows by end date and supervisor flag. It reuses shared TreeNode objects
 * from app.listDevice and refreshes the adapter. A tap toggles a device in a comma-separated id
 * string saved to AppData. A long press opens Device for that id and closes this screen. Result
 * code 1001, from the server or a child screen, is passed back to the caller before finishing.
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

public class DeviceSearch extends Activity implements WebService.WebServiceListener {

	private ListView listView;
	MyApplication app;
	/**
	 * Shared by the activity and its adapter; onCreate replaces it with a new empty list. A node's
	 * Selected is 0 for not chosen and 2 for chosen; a tap ignores 1, which only has its own icon.
	 */
	static List<TreeNode> list;
	private MyListAdapter myListAdapter;
	/**
	 * Comma-separated DeviceId values, loaded from AppData at start and written back after every
	 * tap.
	 */
	private String selectedDevice;
	private EditText editText_Search;
	private Button button_search;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.devicesearch);

		app = MyApplication.getInstance();

		selectedDevice = AppData.GetInstance(this).getSelectedDevice();

		editText_Search = (EditText) findViewById(R.id.editText_Search);
		button_search = (Button) findViewById(R.id.button_search);
		button_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the search button enforces the two-character minimum; the refresh button
				// and the first load in onCreate call GetList with whatever text is present.
				if (editText_Search.getText().toString().length() < 2) {
					Toast.makeText(DeviceSearch.this, "请至少输入两个字符进行搜索",
							Toast.LENGTH_LONG).show();
				} else {
					GetList();
				}
			}
		});

		// The caller can pre-fill the query through the "Search" extra; GetList at the end of
		// onCreate searches with it at once.
		editText_Search.setText(getIntent().getStringExtra("Search"));

		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		findViewById(R.id.button_refresh).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GetList();
					}
				});

		// Must exist before the adapter is attached, because getCount reads this list.
		list = new LinkedList<TreeNode>();
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(DeviceSearch.this);
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View itemView, int position, long id) {
				try {
					// Deselecting rebuilds the id string without this device's id. For example,
					// "5,7,9" with DeviceId 7 becomes "5,9", and the first kept id gets no leading
					// comma.
					if (list.get(position).Selected == 2)// 已处于选中状态
					{
						list.get(position).Selected = 0;

                        String[] items = selectedDevice.split(",");
                        selectedDevice = "";
                        int deviceId = list.get(position).Item.getInt("DeviceId");
                        for (int i = 0; i < items.length; i++) {
                            if (Integer.parseInt(items[i])!=deviceId) {
                                if (selectedDevice.length() == 0) {
                                    selectedDevice = items[i];
                                } else {
                                    selectedDevice += "," + items[i];
                                }
                            }
                        }

					} else if (list.get(position).Selected == 0)
					{
                        // More than nine parts means ten ids are already chosen, so an eleventh is
                        // refused. An empty string still splits into one part, so the first pick
                        // passes.
                        if (selectedDevice.split(",").length > 9)
                        {
                            Toast.makeText(DeviceSearch.this, "最多可同时选择10台设备进行监控", Toast.LENGTH_LONG).show();
                            return;
                        }

						list.get(position).Selected = 2;
						if (selectedDevice.length() == 0) {
							selectedDevice = list.get(position).Item.getString("DeviceId");
						} else {
							selectedDevice += "," + list.get(position).Item.getString("DeviceId");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs after either branch, and also for Selected == 1 or a JSON error, in which
				// case the unchanged string is saved again.
				AppData.GetInstance(DeviceSearch.this).setSelectedDevice(selectedDevice);
				myListAdapter.notifyDataSetChanged();
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> adapter, View itemView, int position, long id) {
                Intent intent = new Intent();
                try {
                    // If DeviceId is missing or not numeric, the extra is left out but Device is
                    // still started.
                    intent.putExtra("DeviceId",Integer.parseInt(list.get(position).Item.getString("DeviceId")));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intent.setClass(DeviceSearch.this, Device.class);
                // Forwarding the result makes whatever Device returns reach this activity's
                // caller, which is why this screen can finish right away.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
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

	private void GetList() {
		// The reply arrives later in onWebServiceReceive through the listener added below. The
		// selection sent is read from AppData, which every tap keeps equal to selectedDevice.
		WebService ws = new WebService(DeviceSearch.this, 0, true,
				"SearchDeviceList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", AppData.GetInstance(DeviceSearch.this).getUserId());
		params.put("loginId", AppData.GetInstance(DeviceSearch.this).getLoginId());
		params.put("search", editText_Search.getText().toString());
		params.put("selectedDevice", AppData.GetInstance(DeviceSearch.this).getSelectedDevice());
		ws.addWebServiceListener(DeviceSearch.this);
		ws.SyncGet(params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child that finished with 1001 makes this screen finish with 1001 too, so the code
		// travels back up the chain.
		if (resultCode == 1001) {
			setResult(1001);
			finish();
		}
	}

	/**
	 * Gives the current time in the same pattern compare_date parses, so the two can be compared.
	 */
	public static String getCurrentTime() {
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(currentTime);
	}

	/**
	 * Returns 1, -1 or 0 depending on whether DATE1 is later, earlier or equal. If either string
	 * fails to parse, it also returns 0, the same as equal.
	 */
	public static int compare_date(String DATE1, String DATE2) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date dt1 = df.parse(DATE1);
			Date dt2 = df.parse(DATE2);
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
	public void onWebServiceReceive(String MethodName, int TagId, String Value) {
		try {
			JSONObject rs = new JSONObject(Value);
			int result = rs.getInt("Result");
			if (result == 1) {
				JSONArray items = rs.getJSONArray("List");
				// The list is cleared only on a successful reply, so errors leave the previous
				// results on screen.
				list.clear();
				for (int i = 0; i < items.length(); i++) {

					JSONObject js = items.getJSONObject(i);

					String enddate = js.getString("EndDate");

					// A device with no EndDate is always listed.
					if (enddate.length() <= 0) {
						// Reuses the shared node kept in app.listDevice under this DeviceId,
						// refreshing its Item and Selected in place. A device not in the map gets
						// a new node that is not added to the map.
						if (app.listDevice.containsKey(js.getString("DeviceId"))) {
							app.listDevice.get(js.getString("DeviceId")).Item = js;
							app.listDevice.get(js.getString("DeviceId")).Selected = js.getInt("Selected");
							list.add(app.listDevice.get(js.getString("DeviceId")));
						} else {
							TreeNode t = new TreeNode();
							t.Item = js;
							t.Selected = js.getInt("Selected");
							list.add(t);
						}
					} else {
						String isSupervisor = AppData.GetInstance(DeviceSearch.this).getIsSupervisor();
						// The end date is treated as lasting to its final second: a value shaped
						// yyyy/MM/dd becomes yyyy-MM-dd 23:59:59. The device is listed while the
						// current time is earlier than that. An equal time or an unparsable date
						// does not give -1, so such devices, like expired ones, are listed only
						// when the supervisor flag is "1".
						if (compare_date(getCurrentTime(), enddate.replaceAll("/", "-") + " 23:59:59") == -1)
						{
							if (app.listDevice.containsKey(js.getString("DeviceId"))) {
								app.listDevice.get(js.getString("DeviceId")).Item = js;
								app.listDevice.get(js.getString("DeviceId")).Selected = js.getInt("Selected");
								list.add(app.listDevice.get(js.getString("DeviceId")));
							} else {
								TreeNode t = new TreeNode();
								t.Item = js;
								t.Selected = js.getInt("Selected");
								list.add(t);
							}
						} else if (isSupervisor.equals("1")) {
							if (app.listDevice.containsKey(js.getString("DeviceId"))) {
								app.listDevice.get(js.getString("DeviceId")).Item = js;
								app.listDevice.get(js.getString("DeviceId")).Selected = js.getInt("Selected");
								list.add(app.listDevice.get(js.getString("DeviceId")));
							} else {
								TreeNode t = new TreeNode();
								t.Item = js;
								t.Selected = js.getInt("Selected");
								list.add(t);
							}
						}
					}
				}
				myListAdapter.notifyDataSetChanged();
				// Tests the raw count from the server, so no message appears when results came
				// back but every one was filtered out.
				if (items.length() == 0) {
					Toast.makeText(DeviceSearch.this, "未搜索到任何设备", Toast.LENGTH_LONG).show();
				}
			} else if (result == 1001) {
				Toast.makeText(DeviceSearch.this,
						rs.getString("Message"), Toast.LENGTH_LONG).show();
				// Server result 1001 closes this screen and hands the same code to the caller.
				setResult(1001);
				finish();
			} else {
				Toast.makeText(DeviceSearch.this,
						rs.getString("Message"), Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class MyListAdapter extends BaseAdapter {

		private Context mContext;

		public MyListAdapter(Context ctx) {
			mContext = ctx;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int i) {
			// Returns the position, not the node; the click handlers index list directly.
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			RelativeLayout layout = null;
			// Inflates a row only when there is no recycled view to reuse.
			if (view == null) {
				layout = (RelativeLayout) LayoutInflater.from(mContext)
						.inflate(R.layout.devicelist_item, viewGroup, false);
			} else {
				layout = (RelativeLayout) view;
			}

			ImageView img = (ImageView) layout.findViewById(R.id.devicelist_item_imageView);
			ImageView checkBox_Selected = (ImageView) layout.findViewById(R.id.checkBox_Selected);
			switch (list.get(i).Selected) {
			case 0:
				checkBox_Selected.setImageResource(R.drawable.device_selected_0);
				break;
			case 1:
				checkBox_Selected.setImageResource(R.drawable.device_selected_1);
				break;
			case 2:
				checkBox_Selected.setImageResource(R.drawable.device_selected_2);
				break;
			}
			try {
				// Status 0 to 3 picks the car icon; other values leave the image as it was.
				switch (list.get(i).Item.getInt("Status")) {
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
				TextView title = (TextView) layout.findViewById(R.id.devicelist_item_textView_name);
				// The title defaults to the trimmed SN. When Car is non-empty it becomes
				// Car[Owner,Model,SN], and empty owner or model parts are dropped with their
				// commas. For example, Car "A", owner empty, model "M" and SN "123" give
				// "A[M,123]".
				title.setText(list.get(i).Item.getString("SN").trim());
				if (list.get(i).Item.getString("Car") != null
						&& list.get(i).Item.getString("Car").length() > 0) {
					title.setText(list.get(i).Item.getString("Car").trim()
							+ "["
							+ (list.get(i).Item.getString("CarOwner").length() > 0 ? list
									.get(i).Item.getString("CarOwner")
									.trim() + "," : "")
							+ (list.get(i).Item.getString("CarModel").length() > 0 ? list
									.get(i).Item.getString("CarModel")
									.trim() + "," : "")
							+ list.get(i).Item.getString("SN").trim() + "]");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return layout;
		}
	}
}
