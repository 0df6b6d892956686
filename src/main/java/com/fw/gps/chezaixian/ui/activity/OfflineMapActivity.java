/*
 * Manages Baidu offline map packages through two tabs. The city tab lists every city the SDK
 * offers for download. The download tab lists packages already on the device with their progress,
 * update flag, and start, pause and remove buttons. onCreate prepares the shared map manager, a
 * MapView and the MKOfflineMap before the base setup runs, and initViews fills both lists from
 * mOffline. The SDK reports progress through onGetOfflineMapState, which refetches the local list,
 * and onPause pauses running downloads that were started from the city list.
 */
package com.fw.gps.chezaixian.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class OfflineMapActivity extends BaseActivity implements
		MKOfflineMapListener, View.OnClickListener {
	private MapView mMapView = null;
	private MKOfflineMap mOffline = null;
	private MapController mMapController = null;

	/**
	 * Local packages as last returned by getAllUpdateInfo; after initViews it is never null, so
	 * the local adapter can always size itself.
	 */
	private ArrayList<MKOLUpdateElement> localMapList = null;
	private HashMap<String, MKOLUpdateElement> localMapDict = null;
	private ArrayList<MKOLSearchRecord> allMapList = null;
	private LocalMapAdapter lAdapter = null;
	/**
	 * City ids started from the city list; a city confirmed twice appears twice, and onPause
	 * checks every entry.
	 */
	private ArrayList<Integer> downloadingCitys;
	private AllListAdapter myAllListAdapter;
	
	private LinearLayout mLlCitys;
	private LinearLayout mLlDownlaod;
	private TextView mTvCityTab;
	private TextView mTvDownlaodTab;

	public void onCreate(Bundle savedInstanceState) {

		// The manager is created and initialised once, then kept on the application object so
		// later activities reuse it.
		MyApplication app = MyApplication.getInstance();
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(getApplicationContext());
			app.mBMapManager.init(new MyApplication.MyGeneralListener());
		}

		// The MapView supplies the controller that MKOfflineMap.init takes.
		mMapView = new MapView(this);
		mMapController = mMapView.getController();

		mOffline = new MKOfflineMap();
		mOffline.init(mMapController, this);
		downloadingCitys = new ArrayList<Integer>();
		
		// Called last so mOffline is ready if the base onCreate triggers initViews, which reads
		// the offline lists.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.activity_offline_map);
		((TextView) findViewById(R.id.rl_title_bar).findViewById(
				R.id.tv_titile)).setText(R.string.my_map);
		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back)
				.setVisibility(View.VISIBLE);
		findViewById(R.id.rl_title_bar).findViewById(R.id.iv_back)
				.setOnClickListener(this);

		ListView allCityListView = (ListView) findViewById(R.id.allcitylist);
		allMapList = mOffline.getOfflineCityList();
		// A null list from the SDK becomes an empty one, so the adapter's getCount never
		// dereferences null.
		if (allMapList == null) {
			allMapList = new ArrayList<MKOLSearchRecord>();
		}
		myAllListAdapter = new AllListAdapter(this);
		allCityListView.setAdapter(myAllListAdapter);

		allCityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						OfflineMapActivity.this);
				builder.setMessage("确定要下载"
						+ allMapList.get(position).cityName + "的离线地图吗");
				builder.setTitle("提示");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int value) {
								dialog.dismiss();
								// allMapList is not reassigned after initViews, so the captured
								// position still names the tapped city when the dialog is
								// confirmed.
								mOffline.start(allMapList.get(position).cityID);
								downloadingCitys
										.add(allMapList.get(position).cityID);
							}

						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});

		localMapDict = new HashMap<String, MKOLUpdateElement>();
		localMapList = mOffline.getAllUpdateInfo();
		if (localMapList == null) {
			localMapList = new ArrayList<MKOLUpdateElement>();
		}

		for (MKOLUpdateElement temp : localMapList) {
			localMapDict.put(String.valueOf(temp.cityID), temp);
		}

		ListView localMapListView = (ListView) findViewById(R.id.localmaplist);
		lAdapter = new LocalMapAdapter();
		localMapListView.setAdapter(lAdapter);
		mLlCitys =(LinearLayout) findViewById(R.id.citylist_layout);
		mLlDownlaod =(LinearLayout) findViewById(R.id.localmap_layout);
		mTvCityTab = (TextView) findViewById(R.id.tv_map_citys);
		mTvDownlaodTab = (TextView) findViewById(R.id.tv_map_download);
		mTvCityTab.setOnClickListener(this);
		mTvDownlaodTab.setOnClickListener(this);
		// Opens on the city tab with its selection state set, using the same path as a tap.
		mTvCityTab.performClick();
	}

	public void importFromSDCard(View view) {
		// scan returns how many packages it imported from storage; 0 shows a hint, and any other
		// count is shown in the message.
		int num = mOffline.scan();
		String msg = "";
		if (num == 0) {
			msg = "没有导入离线包，这可能是离线包放置位置不正确，或离线包已经导入过";
		} else {
			msg = String.format("成功导入 %d 个离线包，可以在下载管理查看", num);
		}
		Toast.makeText(OfflineMapActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	private class AllListAdapter extends BaseAdapter {
		private Context mContext;

		public AllListAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return allMapList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the record; the click handler reads allMapList by position
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final RelativeLayout itemLayout;
			// Reuses a recycled row when one is given; title and size are rewritten every time, so
			// stale values never show.
			if (convertView == null) {
				itemLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.layout_offlinemap_all_item,
						parent, false);
			} else {
				itemLayout = (RelativeLayout) convertView;
			}

			TextView title = (TextView) itemLayout.findViewById(R.id.textView_title);
			title.setText(allMapList.get(position).cityName);
			TextView size = (TextView) itemLayout.findViewById(R.id.textView_size);
			size.setText(formatDataSize(allMapList.get(position).size));

			return itemLayout;
		}
	}

	public String formatDataSize(int size) {
		String ret = "";
		// Sizes under 1 MiB show whole kilobytes by integer division, and larger sizes show
		// megabytes with one decimal. Example: 524288 gives 512K, 1000 gives 0K, 3670016 gives
		// 3.5M.
		if (size < (1024 * 1024)) {
			ret = String.format("%dK", size / 1024);
		} else {
			ret = String.format("%.1fM", size / (1024 * 1024.0));
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		// The offline manager and the map view are released before the base teardown.
		mOffline.destroy();
		mMapView.destroy();

		super.onDestroy();
	}

	/**
	 * Refetches local package info from the SDK, rebuilds the id-keyed map and redraws the local
	 * list; it also runs after a remove.
	 */
	public void updateView() {
		localMapList = mOffline.getAllUpdateInfo();
		if (localMapList == null) {
			localMapList = new ArrayList<MKOLUpdateElement>();
		}
		localMapDict.clear();
		for (MKOLUpdateElement temp : localMapList) {
			localMapDict.put(String.valueOf(temp.cityID), temp);
		}
		lAdapter.notifyDataSetChanged();
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		switch (type) {
		// For type 0 the state value is a city id, and the list refreshes only when the SDK still
		// has info for that city. Type 6 only logs state as a count, and other types are ignored.
		case 0: {
			MKOLUpdateElement update = mOffline.getUpdateInfo(state);

			if (update != null) {
				updateView();
			}
		}
			break;
		case 6:
			Log.d("OfflineDemo", String.format("add offlinemap num:%d", state));
			break;
		}
	}

	@Override
	protected int setStatusBarColor() {
		return ContextCompat.getColor(getApplicationContext(),R.color.color_blue_00a0aa);
	}

	public class LocalMapAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return localMapList.size();
		}

		@Override
		public Object getItem(int position) {
			return localMapList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MKOLUpdateElement e = (MKOLUpdateElement) getItem(position);
			View view = convertView;
			if (view == null) {
				view = View.inflate(OfflineMapActivity.this,
						R.layout.layout_offlinemap_loc_item, null);
			}
			initViewItem(view, e);
			return view;
		}

		/**
		 * Label rules in order: status 3 shows start, status 1 shows pause; otherwise an update
		 * flag shows update, a ratio below 100 shows start, and a complete package with no update
		 * gets a disabled update button.
		 */
		void initViewItem(View view, final MKOLUpdateElement e) {
			Button start = (Button) view.findViewById(R.id.start);
			Button remove = (Button) view.findViewById(R.id.remove);
			TextView title = (TextView) view.findViewById(R.id.title);
			TextView ratio = (TextView) view.findViewById(R.id.ratio);
			TextView update = (TextView) view.findViewById(R.id.update);
			ratio.setText(e.ratio + "%");
			title.setText(e.cityName);
			if (e.update) {
				update.setText("可更新");
			} else {
				update.setText("最新");
			}
			if (e.status == 3) {
				start.setText("开始");

				start.setEnabled(true);
			} else if (e.status == 1) {
				start.setText("暂停");

				start.setEnabled(true);
			} else {
				if (e.update) {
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

			// Listeners are reset on every bind because rows are recycled, so each closure holds
			// the element currently shown.
			remove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mOffline.remove(e.cityID);
					updateView();
				}
			});
			start.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicks check ratio before the update flag, unlike the labels: with status
					// neither 1 nor 3, update true and ratio 50, the row reads update but a click
					// calls start. The update branch removes the package and then starts it again.
					if (e.status == 3) {
						mOffline.start(e.cityID);
					} else if (e.status == 1) {
						mOffline.pause(e.cityID);
					} else if (e.ratio < 100) {
						mOffline.start(e.cityID);
					} else if (e.update) {
						mOffline.remove(e.cityID);
						mOffline.start(e.cityID);
					}
					// Redraws only with the elements already held; fresh status arrives when the
					// SDK callback calls updateView.
					lAdapter.notifyDataSetChanged();
				}
			});
		}

	}

	@Override
	protected void onPause() {
		// Rescans storage, then pauses each recorded city whose status is 1; downloads started
		// from the local list are not recorded and keep running.
		mOffline.scan();
		for (Integer cityId : downloadingCitys) {
			MKOLUpdateElement element = mOffline.getUpdateInfo(cityId);
			if (element != null) {
				if (element.status == 1) {
					mOffline.pause(cityId);
				}
			}
		}
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	public void handleMessage(Message message) {
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			finish();
			break;
		// The two tabs toggle which list layout is visible and which tab label is selected.
		case R.id.tv_map_citys:
			mLlDownlaod.setVisibility(View.GONE);
			mLlCitys.setVisibility(View.VISIBLE);
			mTvCityTab.setSelected(true);
			mTvDownlaodTab.setSelected(false);
			break;
		case R.id.tv_map_download:
			mLlDownlaod.setVisibility(View.VISIBLE);
			mLlCitys.setVisibility(View.GONE);
			mTvCityTab.setSelected(false);
			mTvDownlaodTab.setSelected(true);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Relays 1001 from a child activity up to this activity's caller.
		if (resultCode == 1001) {
			setResult(1001);
			finish();
		}
	}
}
