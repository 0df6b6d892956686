package com.fw.gps.by.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.fw.gps.chezaixian.R;

import java.util.List;

/**
 * Guidance screen that the route planners open once a route is planned. Extras: the start node
 * (Serializable BNRoutePlanNode under Main.ROUTE_PLAN_NODE), DeviceId, the car's latitude and
 * longitude as OldEndX and OldEndY, and ComeFrom (1 Main, 2 DeviceTracking). While open it stays
 * in the caller's activityList, which the planners check so as not to open a second one. The
 * navigator stand-in has no guidance view of its own, so the route is shown as text.
 */
public class BNDemoGuideActivity extends Activity {

	private List<Activity> activityList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		activityList = getIntent().getIntExtra("ComeFrom", 1) == 1 ? Main.activityList
				: DeviceTracking.activityList;
		activityList.add(this);
		setContentView(R.layout.bn_demo_guide);

		BNRoutePlanNode node = (BNRoutePlanNode) getIntent().getSerializableExtra(Main.ROUTE_PLAN_NODE);
		((TextView) findViewById(R.id.textView_Content)).setText("起点：" + node
				+ "\n终点（纬度, 经度）：" + getIntent().getDoubleExtra("OldEndX", 0) + ", "
				+ getIntent().getDoubleExtra("OldEndY", 0)
				+ "\n设备：" + getIntent().getIntExtra("DeviceId", 0));
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		activityList.remove(this);
		super.onDestroy();
	}
}
