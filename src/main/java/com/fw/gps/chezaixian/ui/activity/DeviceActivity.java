package com.fw.gps.chezaixian.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.chezaixian.R;
import com.fw.gps.chezaixian.ui.fragment.FragmentDeviceCommandSend;
import com.fw.gps.chezaixian.ui.fragment.FragmentDeviceInfo;
import com.fw.gps.chezaixian.ui.fragment.FragmentDeviceTrace;
import com.fw.gps.chezaixian.ui.fragment.FragmentDeviceTracking;

/**
 * One device in four tabs: tracking, history trace, info and commands, each given the "DeviceId"
 * extra as its "DeviceId" argument. "navi_title" (Car, else SN, else "目标车辆") is the title.
 * A 1001 from a tab or a child screen goes back to the caller.
 */
public class DeviceActivity extends BaseActivity implements View.OnClickListener {

	private static final int[] TAB_IDS = {R.id.tv_device_tab_track, R.id.tv_device_tab_trace,
			R.id.tv_device_tab_info, R.id.tv_device_tab_command};

	private Fragment[] mFragments;
	private int mTabIndex = -1;
	// The tracked car's last position, reported by FragmentDeviceTracking.
	private GeoPoint mCarLocation;

	@Override
	protected void initViews() {
		setContentView(R.layout.activity_device);
		String naviTitle = getIntent().getStringExtra("navi_title");
		if (!TextUtils.isEmpty(naviTitle)) {
			setTitle(naviTitle);
		}
		mFragments = new Fragment[] {new FragmentDeviceTracking(), new FragmentDeviceTrace(),
				new FragmentDeviceInfo(), new FragmentDeviceCommandSend()};
		for (Fragment fragment : mFragments) {
			Bundle bundle = new Bundle();
			bundle.putInt("DeviceId", getIntent().getIntExtra("DeviceId", 0));
			fragment.setArguments(bundle);
		}
		for (int id : TAB_IDS) {
			findViewById(id).setOnClickListener(this);
		}
		setTab(0);
	}

	@Override
	public void onClick(View view) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (view.getId() == TAB_IDS[i]) {
				setTab(i);
			}
		}
	}

	/**
	 * Shows tab index, as MainActivity does: the fragment replaces the one shown, unless it is
	 * already current.
	 */
	private void setTab(int index) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			findViewById(TAB_IDS[i]).setSelected(i == index);
		}
		if (mTabIndex != index) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.device_fragment_container, mFragments[index])
					.commitNowAllowingStateLoss();
		}
		mTabIndex = index;
	}

	public void setCarLocation(GeoPoint carLocation) {
		mCarLocation = carLocation;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1001) {
			setResult(1001);
			finish();
		}
	}

	@Override
	public void handleMessage(Message msg) {
	}
}
