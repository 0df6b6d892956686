/*
 * Hosts three tabs, each running its own activity as content: DeviceTracking for live tracking,
 * DeviceHistory for the history track and DeviceInfo for device details. Each tab indicator is
 * inflated from tab_item_view with its own icon and label. The DeviceId extra from the launching
 * intent is forwarded to every tab, and the Tab extra picks the tab shown first.
 */
package com.fw.gps.by.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fw.gps.chezaixian.R;

import java.util.ArrayList;

public class Device extends TabActivity
{
	private TabHost tabhost;
	private int deviceId;
	private String sdeviceId;
	
	private TextView textView_title;
	private Button button_back;
	private Button button_refresh;
	private Button button_alarm;
	private String getdate_type = null;
	private String selectedDevice = "";
	private Thread getThread = null;
	private ArrayList<String> GroupIdList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        setContentView(R.layout.device);
        
	// 设备参数初始化
		deviceId = getIntent().getIntExtra("DeviceId", 0);
		
		// Every tab re-reads DeviceId from the launching intent, defaulting to 0 when it is
		// absent, rather than using the deviceId field.
		tabhost = this.getTabHost();
		View view;
	// 实时跟踪
		view = (LayoutInflater.from(this)).inflate(R.layout.tab_item_view, null);
		TextView textView_tracking = (TextView) view.findViewById(R.id.tab_item_view_textview);
    	ImageView imageView_tracking = (ImageView) view.findViewById(R.id.tab_item_view_imageview);
    	imageView_tracking.setImageResource(R.drawable.tab_tracking);
    	textView_tracking.setText("实时跟踪");
		// The TabHost runs the activity named by this intent as the tab's content, so each tab
		// gets its own DeviceId extra.
		Intent intent_Tracking = new Intent().setClass(this, DeviceTracking.class);
		intent_Tracking.putExtra("DeviceId", getIntent().getIntExtra("DeviceId", 0));
		// The order of the addTab calls fixes the tab indexes: tracking is 0, history 1 and info
		// 2.
		tabhost.addTab(tabhost.newTabSpec("TAB_Monitor").setIndicator(view).setContent(intent_Tracking));		

	// 历史轨迹
		View view_history = (LayoutInflater.from(this)).inflate(R.layout.tab_item_view, null);
		TextView textView_history = (TextView) view_history.findViewById(R.id.tab_item_view_textview);
		textView_history.setText("历史轨迹");
    	ImageView imageView_history = (ImageView) view_history.findViewById(R.id.tab_item_view_imageview);
    	imageView_history.setImageResource(R.drawable.tab_history);
		Intent intent_History = new Intent().setClass(this, DeviceHistory.class);
		intent_History.putExtra("DeviceId", getIntent().getIntExtra("DeviceId", 0));
		// Each tab inflates its own indicator view, because one view instance can only have one
		// parent.
		tabhost.addTab(tabhost.newTabSpec("TAB_History").setIndicator(view_history).setContent(intent_History));

	// 设备信息
		View view_info = (LayoutInflater.from(this)).inflate(R.layout.tab_item_view, null);
		TextView textView_info = (TextView) view_info.findViewById(R.id.tab_item_view_textview);
		textView_info.setText("设备信息");
    	ImageView imageView_info = (ImageView) view_info.findViewById(R.id.tab_item_view_imageview);
    	imageView_info.setImageResource(R.drawable.tab_setting);
		Intent intent_Info = new Intent().setClass(this, DeviceInfo.class);
		int deviceid = getIntent().getIntExtra("DeviceId", 0);
		intent_Info.putExtra("DeviceId", getIntent().getIntExtra("DeviceId", 0));
		tabhost.addTab(tabhost.newTabSpec("TAB_Info").setIndicator(view_info).setContent(intent_Info));

		// This runs after all three tabs exist, so Tab=1 opens history and a missing Tab extra
		// falls back to 0, the tracking tab.
		tabhost.setCurrentTab(getIntent().getIntExtra("Tab", 0));
	}
	@Override
	protected void onPause() {
		super.onPause();
  	}
	@Override  
	protected void onResume() {  
	    super.onResume();
	}
}
