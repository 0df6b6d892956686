/*
 * Lets the user browse the cities the offline map engine can download, download one after
 * confirming, and manage maps already on the device by starting, pausing, updating or removing
 * them. onCreate makes sure the application-wide BMapManager exists, then builds a MapView that is
 * never shown, only to get the controller that MKOfflineMap.init needs, and registers this
 * activity as the offline listener. initView fills two lists from the engine. allMapList backs the
 * city tab, and localMapList, mirrored in localMapDict by city ID, backs the download-manager tab.
 * Engine callbacks and remove taps go through updateView, which re-reads the local list and
 * refreshes its adapter.
 */
package com.fw.gps.by.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MKOLSearchRecord;
import com.baidu.mapapi.map.MKOLUpdateElement;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.fw.gps.chezaixian.R;
import com.fw.gps.util.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class OfflineMap extends Activity implements MKOfflineMapListener {

	private MapView mMapView = null;
	private MKOfflineMap mOffline = null;
	private MapController mMapController = null;
	/**
	 * Local download records shown in the manager tab. Once initView has run this is never null,
	 * because a null from the engine is replaced by an empty list, and LocalMapAdapter.getCount
	 * depends on that.
	 */
	private ArrayList<MKOLUpdateElement> localMapList = null;
	/**
	 * Holds the same records as localMapList, keyed by the decimal string of cityID and rebuilt
	 * whenever the list is reloaded. If an ID repeats, only the last record for it is kept.
	 */
	private HashMap<String, MKOLUpdateElement> localMapDict = null;
	/**
	 * Downloadable cities from the engine, or an empty list when it returns null. Row positions in
	 * the city list index straight into it.
	 */
	private ArrayList<MKOLSearchRecord> allMapList = null;
	private AllListAdapter myAllListAdapter;
	private LocalMapAdapter lAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		MyApplication app = MyApplication.getInstance();
		// The manager is created at most once per process and shared through MyApplication. It is
		// set up here before the MapView and MKOfflineMap below are built.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(getApplicationContext());
			app.mBMapManager.init(new MyApplication.MyGeneralListener());
		}
		
		setContentView(R.layout.offlinemap);
		
		// This MapView is never added to the layout. It supplies the controller passed to
		// mOffline.init, and its lifecycle calls are forwarded in onPause, onResume and onDestroy.
		mMapView = new MapView(this);
		mMapController = mMapView.getController();
		mOffline = new MKOfflineMap();
		// Registers this activity as the listener, so engine events arrive in
		// onGetOfflineMapState.
		mOffline.init(mMapController, this);
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		
		initView();
	}

	private void initView(){
		// 城市列表
		ListView _allCityList = (ListView) findViewById(R.id.allcitylist);
		// 获取离线地图支持的城市信息
		allMapList = mOffline.getOfflineCityList();
		if (allMapList == null)
			allMapList = new ArrayList<MKOLSearchRecord>();

		myAllListAdapter = new AllListAdapter(OfflineMap.this);
		_allCityList.setAdapter(myAllListAdapter);
		_allCityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int postion, long arg3) {
				AlertDialog.Builder builder = new AlertDialog.Builder(OfflineMap.this);
				builder.setMessage("确定要下载"+allMapList.get(postion).cityName+"的离线地图吗");
				builder.setTitle("提示");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The position captured at tap time indexes allMapList. That list is not
						// reloaded after initView, so the position still names the same city when
						// the user confirms.
						mOffline.start(allMapList.get(postion).cityID);
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});

		localMapDict = new HashMap<String, MKOLUpdateElement>();
		// 获取所有已下载的离线地图信息
		localMapList = mOffline.getAllUpdateInfo();
		// 如果没有，需要new一个，不能为null，否则会出错
		if (localMapList == null) {
			localMapList = new ArrayList<MKOLUpdateElement>();
		}
		
		for (MKOLUpdateElement e : localMapList) {
			// String keys such as "131" are built from the int cityID, so lookups must use
			// String.valueOf as well.
			localMapDict.put(String.valueOf(e.cityID), e);
		}
		//下载管理
		ListView localMapListView = (ListView) findViewById(R.id.localmaplist);
		lAdapter = new LocalMapAdapter();
		localMapListView.setAdapter(lAdapter);
		LinearLayout l = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout r = (LinearLayout) findViewById(R.id.localmap_layout);
		// The screen opens on the city-list tab, and the two click handlers below swap these
		// layouts.
		r.setVisibility(View.GONE);
		l.setVisibility(View.VISIBLE);
	}

	/**
	 * 点击"可下载城市列表"Button的响应函数
	 * 
	 * @param v
	 */
	public void clickCityListButton(View v) {
		LinearLayout l = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout r = (LinearLayout) findViewById(R.id.localmap_layout);
		// The shown tab's button gets list_tab2 with white text, and the other gets list_tab with
		// black text. clickLocalMapListButton mirrors this.
		r.setVisibility(View.GONE);
		l.setVisibility(View.VISIBLE);
		((Button) findViewById(R.id.clButton)).setBackgroundResource(R.drawable.list_tab2);
		((Button) findViewById(R.id.localButton)).setBackgroundResource(R.drawable.list_tab);
		((Button) findViewById(R.id.clButton)).setTextColor(Color.rgb(255, 255,255));
		((Button) findViewById(R.id.localButton)).setTextColor(Color.rgb(0, 0, 0));

	}

	/**
	 * 点击"已下载离线地图Button的响应函数
	 * 
	 * @param v
	 */
	public void clickLocalMapListButton(View v) {
		LinearLayout l = (LinearLayout) findViewById(R.id.citylist_layout);
		LinearLayout r = (LinearLayout) findViewById(R.id.localmap_layout);
		r.setVisibility(View.VISIBLE);
		l.setVisibility(View.GONE);
		((Button) findViewById(R.id.clButton)).setBackgroundResource(R.drawable.list_tab);
		((Button) findViewById(R.id.localButton)).setBackgroundResource(R.drawable.list_tab2);
		((Button) findViewById(R.id.clButton)).setTextColor(Color.rgb(0, 0, 0));
		((Button) findViewById(R.id.localButton)).setTextColor(Color.rgb(255, 255,255));
	}

	/**
	 * 从SDCard导入离线地图
	 * 
	 * @param view
	 */
	public void importFromSDCard(View view) {
		// scan returns how many packages it imported. Zero selects the hint message instead of a
		// count.
		int num = mOffline.scan();
		String msg = "";
		if (num == 0) {
			msg = "没有导入离线包，这可能是离线包放置位置不正确，或离线包已经导入过";
		} else {
			msg = String.format("成功导入 %d 个离线包，可以在下载管理查看", num);
		}
		Toast.makeText(OfflineMap.this, msg, Toast.LENGTH_SHORT).show();
	}

	private class AllListAdapter extends BaseAdapter {
		private Context mContext;

		public AllListAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			// Relies on initView having replaced a null city list with an empty one.
			return allMapList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the record. The click listener reads allMapList by
			// position instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout all_city = null;
			// Reuses convertView when the list offers one and inflates offlinemap_all_item
			// otherwise, then rebinds both text fields for this position.
			if (convertView == null) {
				LayoutInflater layoutInflater = LayoutInflater.from(this.mContext);
				all_city = (RelativeLayout) layoutInflater.inflate(R.layout.offlinemap_all_item, parent, false);
			} else {
				all_city = (RelativeLayout) convertView;
			}

			TextView title = (TextView) all_city.findViewById(R.id.textView_title);
			title.setText(allMapList.get(position).cityName);

			TextView size = (TextView) all_city.findViewById(R.id.textView_size);
			size.setText(formatDataSize(allMapList.get(position).size));

			return all_city;
		}
	}

	public class LocalMapAdapter extends BaseAdapter {
		
		public int getCount() {
			// Reads localMapList at call time, so after updateView swaps in a new list,
			// notifyDataSetChanged is enough to show it.
			return localMapList.size();
		}

		public Object getItem(int index) {
			return localMapList.get(index);
		}

		public long getItemId(int index) {
			return index;
		}

		public View getView(int index, View view, ViewGroup arg2) {
			MKOLUpdateElement e = (MKOLUpdateElement) getItem(index);
			if (view == null) {
				// Inflated only when no recycled row is offered. initViewItem then rebinds every
				// field and replaces both listeners, so a reused row never keeps an earlier city's
				// handlers.
				view = View.inflate(OfflineMap.this, R.layout.offlinemap_loc_item, null);
			}
			initViewItem(view, e);
			return view;
		}

		void initViewItem(View view, final MKOLUpdateElement e) {
			Button start = (Button) view.findViewById(R.id.start);
			Button remove = (Button) view.findViewById(R.id.remove);
			TextView title = (TextView) view.findViewById(com.fw.commonlib.R.id.title);
			TextView update = (TextView) view.findViewById(R.id.update);
			TextView ratio = (TextView) view.findViewById(R.id.ratio);
			ratio.setText(e.ratio + "%");
			title.setText(e.cityName);
			if (e.update){
				update.setText("可更新");
			}else {
				update.setText("最新");
			}
			// Button label by status: 3 shows start and 1 shows pause. Any other status shows
			// update when e.update is set, start below 100 percent, and a disabled update button
			// at 100 percent with no update.
			if (e.status == 3) {
				start.setText("开始");
				start.setEnabled(true);
			} else if (e.status == 1) {
				start.setText("暂停");
				start.setEnabled(true);
			} else {
				if (e.update){
					start.setText("更新");
					start.setEnabled(true);
				} else {
					if (e.ratio < 100) {
						start.setText("开始");
						start.setEnabled(true);
					} else {
						start.setText("更新");
						start.setEnabled(false);
					}
				}
			}
			remove.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// After removal the whole list is reloaded from the engine, so the deleted
					// record drops out of localMapList and localMapDict.
					mOffline.remove(e.cityID);
					updateView();
				}
			});
			start.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (e.status == 3) {
						mOffline.start(e.cityID);
					} else if (e.status == 1) {
						mOffline.pause(e.cityID);
					} else {
						// For other statuses, a ratio under 100 resumes. A complete map with
						// e.update set is removed and then started again. A complete map without
						// an update does nothing, which matches its disabled button.
						if (e.ratio < 100) {
							mOffline.start(e.cityID);
						} else if (e.update){
							mOffline.remove(e.cityID);
							mOffline.start(e.cityID);
						}
					}
					// Redraws rows from the current localMapList without asking the engine again.
					// Fresh records arrive only through updateView.
					lAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * 离线地图管理列表更新
	 */
	public void updateView() {
		localMapList = mOffline.getAllUpdateInfo();
		if (localMapList == null) {
			localMapList = new ArrayList<MKOLUpdateElement>();
		}
		// The dictionary is cleared before refilling, so cities no longer reported by the engine
		// do not linger.
		localMapDict.clear();
		for (MKOLUpdateElement e : localMapList) {
			localMapDict.put(String.valueOf(e.cityID), e);
		}
		lAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		// Rescans for imported packages each time the screen leaves the foreground, before the map
		// view is paused.
		mOffline.scan();
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	public String formatDataSize(int size) {
		String ret = "";
		// Below 1 MiB the size is shown in whole kilobytes using integer division, so 524288 gives
		// 512K and 1000 gives 0K. From 1048576 up it is shown in megabytes with one decimal, so
		// 1572864 gives 1.5M.
		if (size < (1024 * 1024)) {
			ret = String.format("%dK", size / 1024);
		} else {
			ret = String.format("%.1fM", size / (1024 * 1024.0));
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		// Releases the offline engine before the map view whose controller it was initialised
		// with.
		mOffline.destroy();
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		switch (type) {
			case 0: {
				// 处理下载进度更新提示
				MKOLUpdateElement update = mOffline.getUpdateInfo(state);
				// A type 0 event triggers a full reload only when its state resolves to a known
				// record. Other type values fall through the switch with no effect.
				if (update != null) {
					updateView();
				}
			}
				break;
			case 6:
				// 有新离线地图安装
				Log.d("OfflineDemo", String.format("add offlinemap num:%d", state));
				break;
		}
	}
}
