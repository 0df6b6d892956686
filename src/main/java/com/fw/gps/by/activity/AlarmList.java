/*
 * Pages through the alarms returned by the GetAlarmList web service, using filters taken from the
 * launching Intent, and shows each alarm as a row. loadData sends the current pageIndex and
 * pageSize. onWebServiceReceive appends the returned rows to the shared list, recomputes pageCount
 * from Total and notifies the adapter, which renders rows straight from that list. Reaching the
 * end of the list while scrolling is idle requests the next page, and the load flag blocks a
 * second request while one is pending. Refresh goes back to page 1 with an empty list, and tapping
 * a row opens Device for that alarm's device.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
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

public class AlarmList extends Activity implements WebService.WebServiceListener {
	private ListView listView;
	private MyListAdapter myListAdapter;
	private List<JSONObject> list;
	private String search;
	private String alarmType;
	private String status;
	private String start;
	private String end;
	/**
	 * Stays 0 until the first successful reply, so no next-page load can start before then.
	 */
	private int pageCount = 0;
	private int pageSize = 20;
	private int pageIndex = 1;
	/**
	 * One past the index of the last visible row, updated on every scroll callback.
	 */
	private int lastVisibleIndex;
	private int selectItem = -1;
	/**
	 * True from loadData until a reply arrives.
	 */
	private boolean load = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarmlist);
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
						// The list is cleared before loading because replies only append, so page
						// 1 would otherwise land after the old rows.
						pageIndex = 1;
						list.clear();
						myListAdapter.notifyDataSetChanged();
						loadData();
					}

				});
		list = new LinkedList<JSONObject>();
		search = getIntent().getStringExtra("search");
		alarmType = getIntent().getStringExtra("alarmType");
		status = getIntent().getStringExtra("status");
		start = getIntent().getStringExtra("start");
		end = getIntent().getStringExtra("end");
		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(AlarmList.this);
		listView.setAdapter(myListAdapter);
		// A transparent cache color hint keeps the list background clear while scrolling.
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// For example, first row 15 with 5 visible gives 20, which equals the count after
				// one page of 20, so the list is at its end.
				lastVisibleIndex = firstVisibleItem + visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// 滚动到底部时加载下一页
					if (lastVisibleIndex == myListAdapter.getCount()
							&& pageIndex < pageCount && !load) {
						pageIndex++;
						loadData();
					}
					break;
				default:
					break;
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				try {
					// If DeviceId is not an integer string or a key is missing, the extras put so
					// far are kept and Device still opens.
					intent.putExtra("DeviceId", Integer.parseInt(list.get(position)
							.getString("DeviceId")));
					// An empty Car name falls back to the SN as the title passed to Device.
					if (list.get(position).getString("Car").length() == 0)
						intent.putExtra("Name", list.get(position).getString("SN"));
					else
						intent.putExtra("Name", list.get(position).getString("Car"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.setClass(AlarmList.this, Device.class);
				// Started for a result like the other screens, though this activity does not
				// override onActivityResult.
				AlarmList.this.startActivityForResult(intent, 0);
			}

		});
		loadData();
	}

	private void loadData() {
		// Set before the request so the scroll listener cannot start another page load in the
		// meantime.
		load = true;
		WebService webservice = new WebService(AlarmList.this,
				0, true, "GetAlarmList");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("userId", AppData.GetInstance(AlarmList.this).getUserId());
		params.put("loginId", AppData.GetInstance(AlarmList.this).getLoginId());
		params.put("search", search);
		params.put("alarmType", alarmType);
		params.put("status", status);
		params.put("start", start);
		params.put("search", search);
		params.put("end", end);
		// The page index is 1-based, matching its initial value and the refresh reset.
		params.put("pageindex", pageIndex);
		params.put("pagesize", pageSize);
		webservice.addWebServiceListener(this);
		webservice.SyncGet(params);
	}

	@Override
	public void onWebServiceReceive(String methodName, int flag, String retVal) {
		load = false;
		// Flag 0 is the value loadData creates its WebService with.
		if (flag == 0) {
			try {
				JSONObject res = new JSONObject(retVal);
				int result = res.getInt("Result");
				if (result == 1) {
					JSONArray devices = res.getJSONArray("List");
					// Ceiling division: Total 41 with page size 20 gives (41 + 19) / 20 = 3 pages,
					// and Total 0 gives 0, which blocks any next-page load.
					this.pageCount = (res.getInt("Total") + pageSize - 1)
							/ pageSize;

					// Rows are appended so earlier pages stay in place, and the adapter reads this
					// list directly.
					for (int i = 0; i < devices.length(); i++) {
						list.add(devices.getJSONObject(i));
					}
					myListAdapter.notifyDataSetChanged();
				} else if (result == 1001) {
					Toast.makeText(AlarmList.this, res.getString("Message"),
							3000).show();
					setResult(1001);
					// Result 1001 closes this list with the same code, which Alarm passes further
					// up.
					finish();
				} else {
					Toast.makeText(AlarmList.this, res.getString("Message"),
							3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			list.remove(selectItem);
			selectItem = -1;
			myListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Row adapter over the activity's list. getItem and getItemId both return the position, and
	 * getView reads the row data from list itself.
	 */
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
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			RelativeLayout SelfDefineView;
			// A recycled row is reused as is, and each text view is set again below for the new
			// position.
			if (convertView == null) {
				SelfDefineView = (RelativeLayout) LayoutInflater.from(mContext)
						.inflate(R.layout.alarmlist_item, parent, false);
			} else {
				SelfDefineView = (RelativeLayout) convertView;
			}
			TextView textView_name = (TextView) SelfDefineView
					.findViewById(R.id.textView_name);
			TextView textView_group = (TextView) SelfDefineView
					.findViewById(R.id.textView_group);
			TextView textView_alarmType = (TextView) SelfDefineView
					.findViewById(R.id.textView_alarmType);
			TextView textView_status = (TextView) SelfDefineView
					.findViewById(R.id.textView_status);
			TextView textView_start = (TextView) SelfDefineView
					.findViewById(R.id.textView_start);
			TextView textView_end = (TextView) SelfDefineView
					.findViewById(R.id.textView_end);
			try {
				// SN is the default title, replaced below when a Car name is present.
				textView_name.setText(list.get(position).getString("SN")
						.trim());
				// With a Car name, the title becomes Car[Owner,Model,SN], leaving out empty owner
				// or model parts. For example, an empty owner and model X give Car[X,SN].
				if (list.get(position).getString("Car") != null
						&& list.get(position).getString("Car").length() > 0) {
					textView_name.setText(list.get(position).getString("Car")
							.trim()
							+ "["
							+ (list.get(position).getString("CarOwner")
									.length() > 0 ? (list.get(position)
									.getString("CarOwner").trim() + ",") : "")
							+ (list.get(position).getString("CarModel")
									.length() > 0 ? (list.get(position)
									.getString("CarModel").trim() + ",") : "")
							+ list.get(position).getString("SN").trim() + "]");
				}
				textView_group.setText(list.get(position).getString("Group")
						.trim());
				textView_alarmType.setText(list.get(position)
						.getString("AlarmType").trim());
				textView_status.setText(list.get(position)
						.getString("StatusStr").trim());
				textView_start.setText("开始:"
						+ list.get(position).getString("STime").trim());
				// An empty ETime marks an alarm that has not recovered yet.
				if (list.get(position).getString("ETime").length() == 0) {
					textView_end.setText("未恢复");
				} else {
					textView_end.setText("恢复:"
							+ list.get(position).getString("ETime").trim());
				}
			} catch (JSONException e) {
				// A missing key stops filling the remaining fields of this row, which keep their
				// earlier text.
				e.printStackTrace();
			}
			return SelfDefineView;

		}

	}
}
