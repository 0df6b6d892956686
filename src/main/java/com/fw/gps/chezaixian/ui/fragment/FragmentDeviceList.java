/*
 * Shows the user's vehicle groups and devices as an expandable tree flattened into one ListView,
 * and lets the user pick up to ten devices to monitor. Group and device nodes are cached by id in
 * the application-wide listGroup and listDevice maps, while the static list holds only the rows
 * currently visible, in display order. Expanding or refreshing a group sets pGroupIndex to the row
 * after which new rows go and calls GetList; onWebServiceReceive then merges the returned JSON
 * into the maps and inserts rows at successive positions after that index. Selections are kept as
 * a comma-separated id string saved through AppData and mirrored in each node's Selected flag.
 */
package com.fw.gps.chezaixian.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.fw.gps.chezaixian.R;
import com.fw.gps.chezaixian.ui.activity.DeviceActivity;
import com.fw.gps.model.TreeNode;
import com.fw.gps.util.AppData;
import com.fw.gps.util.MyApplication;
import com.fw.gps.util.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebServiceListener so replies to GetList's requests come back to onWebServiceReceive,
 * and OnClickListener for the view button.
 */
public class FragmentDeviceList extends BaseFragment implements WebService.WebServiceListener, View.OnClickListener {
	MyApplication app;
	private ListView listView;
	private MyListAdapter myListAdapter;
	private ListView listviewSearch;
	private MyListAdapter mSearchAdapter;
	/**
	 * Visible rows in display order: each group row is followed by its shown descendants, which
	 * have a higher Level. Being static, it outlives a single fragment instance and is created
	 * only when still null.
	 */
	static List<TreeNode> list;
	/**
	 * Insertion cursor: the index of the last row placed under the group being loaded; each
	 * inserted row goes at ++pGroupIndex, so rows from one response stay in order.
	 */
	private int pGroupIndex;
	/**
	 * Comma-separated DeviceIds of the devices chosen for monitoring, e.g. "12,40".
	 */
	private String selectedDevice;
	/**
	 * Set true before each GetList; onWebServiceReceive clears it at the first new sub-group whose
	 * parent is known and uses it to decide which new groups of a response are added.
	 */
	boolean FirstSbow = true;

	public void onCreate(Bundle savedInstanceState) {
		FirstSbow = true;
		super.onCreate(savedInstanceState);
	}

	/**
	 * Inflates the layout, wires the view button and both list listeners, and loads the persisted
	 * selection.
	 */
	@Override
	public void initViews() {
		setContentView(R.layout.fragment_device_list);
		findViewById(R.id.bt_device_view).setOnClickListener(this);
		app = MyApplication.getInstance();		

		if (list == null)
			list = new LinkedList<TreeNode>();

		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this.mContext);

		selectedDevice = AppData.GetInstance(mContext).getSelectedDevice();
		
		listView.setAdapter(myListAdapter);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setTextFilterEnabled(true);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows with a ChildList are groups; device rows have none. Tapping a group toggles
				// it, tapping a device toggles its selection.
				if (list.get(position).ChildList != null) {
					List<TreeNode> listCache = list.get(position).ChildList;
					if (list.get(position).IsExpand) {
						list.get(position).IsExpand = false;				
						// Every following row with a deeper Level is a descendant, so rows are
						// removed until the next row at the same or a shallower level; e.g.
						// collapsing a Level 0 group removes rows below it up to the next Level 0
						// row. Removed rows are also marked collapsed.
						while (list.size() >= position + 2
								&& (list.get(position + 1).Level > list.get(position).Level)) {
							list.get(position + 1).IsExpand = false;
							list.remove(position + 1);
						}
						myListAdapter.notifyDataSetChanged();
					} else {
						try {
							// Clears any leftover descendant rows first so the cached children
							// inserted below are not shown twice.
							while (list.size() >= position + 2
									&& (list.get(position + 1).Level > list.get(position).Level)) {
								list.get(position + 1).IsExpand = false;
								list.remove(position + 1);
							}
							// Starting the cursor at the group row makes rows that
							// onWebServiceReceive adds for this GroupId land directly beneath it.
							pGroupIndex = position;
							list.get(pGroupIndex).IsExpand = true;
							FirstSbow = true;
							GetList(list.get(position).Item.getString("GroupId"));
							// Children already cached in the group's ChildList are inserted right
							// after the group in their stored order.
							for (int i = 0; i < list.get(position).ChildList.size(); i++) {
								pGroupIndex++;
								list.add(pGroupIndex,list.get(position).ChildList.get(i));
							}
							myListAdapter.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
						}						
					}
				} else {
					try {
						if (list.get(position).Selected == 2) {//This is currently the selection, then unselect
							list.get(position).Selected = 0;
							// Rebuilds the id string without this device, e.g. "12,40,7" minus 40
							// gives "12,7".
							String[] str = selectedDevice.split(",");
							selectedDevice = "";
							int selectId = list.get(position).Item.getInt("DeviceId");
							for (int i = 0; i < str.length; i++) {
								if (Integer.parseInt(str[i]) != selectId) {
									if (selectedDevice.length() == 0)
										selectedDevice = str[i];
									else
										selectedDevice = selectedDevice + "," + str[i];
								}
							}
							
							// Walks up the ancestor groups through ParentId lookups in listGroup;
							// each ancestor becomes 0, or 1 if any direct child still has a
							// selection. The walk stops at the first ParentId not in the map.
							TreeNode node = app.listGroup.get(list.get(position).Item.getString("ParentId"));
							
							while (true) {
								if (node == null)
									break;
								node.Selected = 0;
								for (int i = 0; i < node.ChildList.size(); i++) {
									if (node.ChildList.get(i).Selected > 0) {
										node.Selected = 1;
										break;
									}
								}
								node = app.listGroup.get(node.Item.getString("ParentId"));
							}														
						} else {
							if (list.get(position).Selected == 0){
								// More than nine entries means ten are already chosen, so the tap
								// is rejected and the selection is capped at ten.
								if (selectedDevice.split(",").length > 9) {
									Toast.makeText(mContext, "最多可同时选择10台设备进行监控",Toast.LENGTH_SHORT).show();
									return;
								}
								
								list.get(position).Selected = 2;//Indicates that the selection this time
								if (selectedDevice.length() == 0)
									selectedDevice = list.get(position).Item.getString("DeviceId");
								else
									selectedDevice = selectedDevice + "," + list.get(position).Item.getString("DeviceId");//Put this selection
								// Every ancestor group is marked partly selected (1) up to the
								// first ParentId not found in listGroup.
								TreeNode node = app.listGroup.get(list.get(position).Item.getString("ParentId"));							
								while (true) {
									if (node == null)
										break;
									node.Selected = 1;								
									node = app.listGroup.get(node.Item.getString("ParentId"));
								}															
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Persists the new id string and redraws; a device row whose Selected is 1 is
					// left as it is.
					AppData.GetInstance(mContext).setSelectedDevice(selectedDevice);
					myListAdapter.notifyDataSetChanged();					
				}				
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// Long press on a group offers a single refresh action; on a device it opens
				// DeviceActivity.
				if (list.get(position).ChildList != null) {
					new AlertDialog.Builder(mContext).setTitle("请选择").setItems(new String[] { "刷新本分组" }, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									
									switch (which) {
									case 0: {// 刷新本组
											pGroupIndex = position;
											list.get(position).IsExpand = true;
											// Moves the cursor past the rows already shown under
											// this group, so rows the refresh adds are appended
											// after the existing ones instead of before them.
											while (list.size() >= pGroupIndex + 2 && (list.get(pGroupIndex + 1).Level > list.get(pGroupIndex).Level)) {
												pGroupIndex++;
											}
											try {
												FirstSbow = true;
												GetList(list.get(position).Item.getString("GroupId"));
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									break;
									}
								}
							}).setNegativeButton("取消", null).create().show();
				} else {
					Intent intent = new Intent();
					try {
						// If DeviceId is missing or not numeric the extra is left out, but the
						// activity still starts.
						intent.putExtra("DeviceId",Integer.parseInt(list.get(position).Item.getString("DeviceId")));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					JSONObject item = list.get(position).Item;
					String title = getNaviTitle(item);
					intent.putExtra("navi_title", title);
					intent.setClass(mContext, DeviceActivity.class);
					
					startActivityForResult(intent, 0);
				}
				// Returning true consumes the long press, so the normal click handling does not run.
				return true;
			}
		});
		
	}

	/**
	 * Title is the Car field when non-empty, else SN; if a lookup throws, the title stays at its
	 * default text.
	 */
	private String getNaviTitle(JSONObject item) {
		
		String title = "目标车辆";
		try {
			if (item.getString("Car").length() > 0)
				title = item.getString("Car");
			else
				title = item.getString("SN");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return title;
	}

	/**
	 * Full reload: GetList with an empty id empties the caches and visible rows before requesting
	 * the whole tree.
	 */
	public void refresh() {
		FirstSbow = true;
		GetList("");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Loads the tree when the shared maps have never been created or are empty, or when the
		// stored selection differs from the one this fragment holds.
		if (app.listGroup == null) {
			app.listGroup = new HashMap<String, TreeNode>();
			app.listDevice = new HashMap<String, TreeNode>();
			
			FirstSbow = true;
			GetList("");
		}
		else if (app.listGroup.size() == 0) {
			FirstSbow = true;
			GetList("");
		}
		else if(selectedDevice != AppData.GetInstance(mContext).getSelectedDevice()){
			selectedDevice = AppData.GetInstance(mContext).getSelectedDevice();
			FirstSbow = true;
			GetList("");
		}		
	}

	/**
	 * Current local time in the same pattern compare_date parses.
	 */
	public static String getCurrentTime() {
		Date now = new Date();

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		String time = dateFormat.format(now);

		return time;
	}

	/**
	 * Returns 1, -1 or 0 as date1 is after, before or equal to date2 at second precision; if
	 * either string fails to parse, the error is printed and 0 is returned, the same as equal.
	 */
	public static int compare_date(String date1, String date2) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			Date dt1 = df.parse(date1);

			Date dt2 = df.parse(date2);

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

	/**
	 * Compares a "yyyy-MM-dd HH:mm:ss" timestamp with a "yyyy/MM/dd" date taken at midnight. If
	 * remdate fails to parse, date1 is not parsed either, so both Calendars keep the time they
	 * were created with.
	 */
	public static int CompareTime(String date1, String remdate) {

		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");

		Calendar c = Calendar.getInstance();

		Calendar date = Calendar.getInstance();

		try {

			date.setTime(format.parse(remdate));

			// 注意格式，不然会转换异常

			SimpleDateFormat format2 = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");

			c.setTime(format2.parse(date1));

		} catch (ParseException e) {

			e.printStackTrace();

		}

		// 大于返回1、小于返回-1、等于返回0

		return c.compareTo(date);

	}

	/**
	 * A null or empty groupId means the whole tree: caches, visible rows and the cursor are reset
	 * before the request. A group id keeps existing state so the reply can be merged beneath that
	 * group.
	 */
	private void GetList(String groupId) {
		if (groupId == null || groupId == "") {
			app.listDevice.clear();
			app.listGroup.clear();
			list.clear();
			myListAdapter.notifyDataSetChanged();			
			pGroupIndex = 0;
		}
		// The current selection is sent along; the reply reaches onWebServiceReceive through the
		// listener registered below.
		WebService ws = new WebService(mContext,  0, true, "GetALlDeviceListByGroupId");
		HashMap<String, Object> paramsValue = new HashMap<String, Object>();
		paramsValue.put("userId", AppData.GetInstance(mContext).getUserId());
		paramsValue.put("loginId", AppData.GetInstance(mContext).getLoginId());
		paramsValue.put("groupId", groupId);
		paramsValue.put("selectedDevice", AppData.GetInstance(mContext).getSelectedDevice());
		ws.addWebServiceListener(this);
		ws.SyncGet(paramsValue);
	}

	/**
	 * Adapter over the static list; getItem returns the position rather than the node.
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

		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout layout;

			// Recycled rows keep images set earlier; a device Status outside 0 to 3 leaves
			// whatever image the row last showed.
			if (convertView == null) {
				layout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.layout_device_item, parent, false);
			} else {
				layout = (RelativeLayout) convertView;
			}

			ImageView imageView = (ImageView) layout.findViewById(R.id.devicelist_item_imageView);
			ImageView imgbutton = (ImageView) layout.findViewById(R.id.checkBox_Selected);

			// Group rows hide the status icon and reuse the check-box image as the expand/collapse
			// arrow.
			if (list.get(position).ChildList != null) {
				imageView.setVisibility(View.GONE);				
				try {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imgbutton.getLayoutParams();
					// Indent grows 10 dp per level: Level 0 gives 10 dp, Level 2 gives 30 dp; 10 /
					// 2 is integer division, so the icon margin is 5 dp.
					lp.leftMargin = dip2px(mContext, 10 * (list.get(position).Level + 1));
					lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
					lp.leftMargin = dip2px(mContext, 10 / 2);
					if (list.get(position).IsExpand) {						
						imgbutton.setImageResource(R.drawable.ic_collapsed);
						imageView.setImageResource(R.drawable.ic_collapsed);
					} else {						
						imgbutton.setImageResource(R.drawable.ic_expand);
						imageView.setImageResource(R.drawable.ic_expand);
					}
					
					TextView textView = (TextView) layout.findViewById(R.id.devicelist_item_textView_name);
					textView.setText(list.get(position).Item.getString("Name"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				imageView.setVisibility(View.VISIBLE);
				
				// Both 1 and 2 show the checked box.
				switch (list.get(position).Selected) {
				case 0:
					imgbutton.setImageResource(R.drawable.ic_check_blue_off);
					break;
				case 1:
					imgbutton.setImageResource(R.drawable.ic_check_blue_on);
					break;
				case 2:
					imgbutton.setImageResource(R.drawable.ic_check_blue_on);
					break;
				}

				try {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imgbutton.getLayoutParams();
					lp.leftMargin = dip2px(mContext, 10 * (list.get(position).Level + 1));
					lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();	
					lp.leftMargin = dip2px(mContext, 10 / 2);
					int status = list.get(position).Item.getInt("Status");
					switch (status) {
					case 0:
						imageView.setImageResource(R.drawable.ic_car_offline);
						break;
					case 1:
						imageView.setImageResource(R.drawable.ic_car_normal);
						break;
					case 2:
						imageView.setImageResource(R.drawable.ic_car_normal2);
						break;
					case 3:
						imageView.setImageResource(R.drawable.ic_car_alarm);
						break;
					}

					TextView textView = (TextView) layout.findViewById(R.id.devicelist_item_textView_name);
					textView.setText(list.get(position).Item.getString("SN").trim());
					// With a Car name the text becomes Car[Owner,Model,SN], dropping empty parts;
					// e.g. Car "A1", empty owner, model "X", SN "99" gives "A1[X,99]". If Car is
					// missing, the lookup throws and the SN text set above stays.
					if(list.get(position).Item.getString("Car") != null && list.get(position).Item.getString("Car").length() > 0)
					{
						textView.setText(list.get(position).Item.getString("Car").trim() 
								+"["
								+(list.get(position).Item.getString("CarOwner").length() >0? list.get(position).Item.getString("CarOwner").trim()+",":"")
								+(list.get(position).Item.getString("CarModel").length() >0? list.get(position).Item.getString("CarModel").trim()+",":"")
								+list.get(position).Item.getString("SN").trim() + "]");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}					
			}

			return layout;

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_device_view:
			// Returns result code 1005 to the hosting activity and closes it.
			this.getActivity().setResult(1005);
			this.getActivity().finish();
			break;
		}
	}

	/**
	 * Rounds to the nearest pixel: 5 dp at density 2.75 is 13.75, plus 0.5 is 14.25, truncated to
	 * 14.
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	public void onWebServiceReceive(String method, int flag, String res_json) {
		// Ignores replies once the fragment is no longer attached to its activity.
		if (!isAdded()) return;
		
		if (TextUtils.isEmpty(res_json)) {
			Toast.makeText(mContext, R.string.no_data, Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			JSONObject object = new JSONObject(res_json);
			int Result = object.getInt("Result");
			switch (Result) {
			case 1: {
				// Entries with IsParent true are groups, others devices; each is merged into the
				// maps and, where its parent group is known and expanded, inserted as a row at the
				// cursor.
				JSONArray parentjsonArray = object.getJSONArray("List");
				String ParentIdnew = "";
				for (int i = 0; i < parentjsonArray.length(); i++) {
					JSONObject jsonObject = parentjsonArray.getJSONObject(i);

					if (jsonObject.getBoolean("IsParent")) {
						// A known group only gets fresh data and Selected; it is re-inserted when
						// its parent is expanded and the row is not already visible.
						if (app.listGroup.containsKey(jsonObject.getString("GroupId"))) {
							app.listGroup.get(jsonObject.getString("GroupId")).Item = jsonObject;
							app.listGroup.get(jsonObject.getString("GroupId")).Selected = jsonObject.getInt("Selected");
							if (app.listGroup.containsKey(jsonObject.getString("ParentId"))
									&& app.listGroup.get(jsonObject.getString("ParentId")).IsExpand
									&& !list.contains(app.listGroup.get(jsonObject.getString("GroupId")))) {
								pGroupIndex++;
								list.add(pGroupIndex,app.listGroup.get(jsonObject.getString("GroupId")));
							}
						} else {
							TreeNode node = new TreeNode();
							node.Item = jsonObject;
							node.Selected = jsonObject.getInt("Selected");
							node.ChildList = new LinkedList<TreeNode>();
							// Only new sub-groups sharing the ParentId of the first new sub-group
							// since FirstSbow was set are added; ones with another parent are
							// neither shown nor registered in this response.
							if (app.listGroup.containsKey(jsonObject.getString("ParentId"))) {
								if (FirstSbow == true) {
									ParentIdnew = jsonObject.getString("ParentId");
									FirstSbow = false;
								}
								if (ParentIdnew.equals(jsonObject.getString("ParentId"))) {
									pGroupIndex++;
									list.add(pGroupIndex, node);
									node.Level = app.listGroup.get(jsonObject.getString("ParentId")).Level + 1;
									app.listGroup.get(jsonObject.getString("ParentId")).ChildList.add(node);									  
									app.listGroup.put(jsonObject.getString("GroupId"), node);
								}
							} else {
								// A group whose parent is unknown is a root at Level 0, appended
								// to the end of the list, but only while FirstSbow is still true.
								node.Level = 0;

								int ParentId = jsonObject.getInt("ParentId");
								if (FirstSbow == true) {
									app.listGroup.put(jsonObject.getString("GroupId"), node);
									list.add(node);									 
								}
							}						
						}
					} else {
						String endDate = jsonObject.getString("EndDate");

						if (endDate.length() <= 0) { // Permanent
							// A known device is refreshed and re-shown under an expanded parent; a
							// new one is inserted only if its parent group is known, but is always
							// registered in listDevice so a later response treats it as known.
							if (app.listDevice.containsKey(jsonObject.getString("DeviceId"))) {
								app.listDevice.get(jsonObject.getString("DeviceId")).Item = jsonObject;
								app.listDevice.get(jsonObject.getString("DeviceId")).Selected = jsonObject.getInt("Selected");
								if (app.listGroup.containsKey(jsonObject.getString("ParentId"))
										&& app.listGroup.get(jsonObject.getString("ParentId")).IsExpand
										&& !list.contains(app.listDevice.get(jsonObject.getString("DeviceId")))) {
									pGroupIndex++;
									list.add(pGroupIndex,app.listDevice.get(jsonObject.getString("DeviceId")));
								}
							} else {								
								TreeNode node = new TreeNode();
								node.Item = jsonObject;
								node.Selected = jsonObject.getInt("Selected");
		
								if (app.listGroup.containsKey(jsonObject.getString("ParentId"))) {
									pGroupIndex++;
									list.add(pGroupIndex, node);
									node.Level = app.listGroup.get(jsonObject.getString("ParentId")).Level + 1;
									app.listGroup.get(jsonObject.getString("ParentId")).ChildList.add(node);
								}
								app.listDevice.put(jsonObject.getString("DeviceId"), node);
							}
						} else {
							String isSupervisor = AppData.GetInstance(mContext).getIsSupervisor();
							// Expired (or not strictly before the end date): only supervisors see the device
							if (-1 != compare_date(getCurrentTime(), endDate.replaceAll("/", "-") + " 23:59:59")) {
								// Expired devices are merged only when the stored supervisor flag
								// is "1"; for other users they are skipped and never appear.
								if (isSupervisor.equals("1")) {
									
									if (app.listDevice.containsKey(jsonObject.getString("DeviceId"))) {
										app.listDevice.get(jsonObject.getString("DeviceId")).Item = jsonObject;
										app.listDevice.get(jsonObject.getString("DeviceId")).Selected = jsonObject.getInt("Selected");
										if (app.listGroup.containsKey(jsonObject.getString("ParentId"))
												&& app.listGroup.get(jsonObject.getString("ParentId")).IsExpand
												&& !list.contains(app.listDevice.get(jsonObject.getString("DeviceId")))) {
											pGroupIndex++;
											list.add(pGroupIndex,app.listDevice.get(jsonObject.getString("DeviceId")));
										}
									} else {
										TreeNode node = new TreeNode();
										node.Item = jsonObject;
										node.Selected = jsonObject.getInt("Selected");
		
										if (app.listGroup.containsKey(jsonObject.getString("ParentId"))) {
											pGroupIndex++;
											list.add(pGroupIndex, node);
											node.Level = app.listGroup.get(jsonObject.getString("ParentId")).Level + 1;
											app.listGroup.get(jsonObject.getString("ParentId")).ChildList.add(node);
										}
										app.listDevice.put(jsonObject.getString("DeviceId"), node);
									}
								}
							} else {
								// Not yet expired: same merge as for permanent devices.
								if (app.listDevice.containsKey(jsonObject.getString("DeviceId"))) {
									app.listDevice.get(jsonObject.getString("DeviceId")).Item = jsonObject;
									app.listDevice.get(jsonObject.getString("DeviceId")).Selected = jsonObject.getInt("Selected");
									if (app.listGroup.containsKey(jsonObject.getString("ParentId"))
											&& app.listGroup.get(jsonObject.getString("ParentId")).IsExpand
											&& !list.contains(app.listDevice.get(jsonObject.getString("DeviceId")))) {
										pGroupIndex++;
										list.add(pGroupIndex,app.listDevice.get(jsonObject.getString("DeviceId")));
									}
								} else {
									TreeNode node = new TreeNode();
									node.Item = jsonObject;
									node.Selected = jsonObject.getInt("Selected");
									
									if (app.listGroup.containsKey(jsonObject.getString("ParentId"))) {
										pGroupIndex++;
										list.add(pGroupIndex, node);
										node.Level = app.listGroup.get(jsonObject.getString("ParentId")).Level + 1;
										app.listGroup.get(jsonObject.getString("ParentId")).ChildList.add(node);
									}
									app.listDevice.put(jsonObject.getString("DeviceId"), node);
								}
							}
						}
					}
				}
				// One redraw after the whole response is merged.
				myListAdapter.notifyDataSetChanged();
			}
			break;
			// Result 1001 shows the server message and closes the activity with result 1001.
			case 1001: {
				Toast.makeText(mContext, object.getString("Message"),Toast.LENGTH_SHORT).show();
				if (getActivity() != null) {
					getActivity().setResult(1001);
					getActivity().finish();
				}
			}
			break;
			// Any other Result only shows the server's Message.
			default: {
				Toast.makeText(mContext, object.getString("Message"),Toast.LENGTH_SHORT).show();
			}
			break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handMessage(Message msg) {

	}
}
