/*
 * Hosts the app's four main screens in one container and switches between them from a bottom tab
 * row. initViews creates one instance of each fragment, shows the home one and wires the tabs.
 * onClick marks the tapped tab selected and swaps the fragment only when the tab index changes,
 * with mFragmentIndex recording which fragment is showing. Back presses go first to the monitor
 * fragment when it is showing, and exiting needs a second press within two seconds.
 */
package com.fw.gps.chezaixian.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.fw.gps.chezaixian.R;
import com.fw.gps.chezaixian.ui.fragment.FragmentData;
import com.fw.gps.chezaixian.ui.fragment.FragmentHome;
import com.fw.gps.chezaixian.ui.fragment.FragmentMonitor;
import com.fw.gps.chezaixian.ui.fragment.FragmentMy;
import com.fw.gps.util.AppData;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "MainActivity";

	private FragmentManager mFragmentManager;
	private FragmentHome mFragmentHome;
	private FragmentMonitor mFragmentMonitor;
	private FragmentData mFragmentData;
	private FragmentMy mFragmentMy;
	// 0首页，1监控，2数据，3我的
	private int mFragmentIndex = 0;
	/**
	 * Built once at class load from the external storage root, then stored in the shared app data
	 * as the camera path each time onCreate runs.
	 */
	public static String defaultCameraPath=Environment.getExternalStorageDirectory()+"/DCIM/Camera";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Fetched before super.onCreate so it is already set if the base class runs initViews
		// during that call, since initViews needs it for the first fragment transaction.
		mFragmentManager = getSupportFragmentManager();
		super.onCreate(savedInstanceState);
		AppData.GetInstance(mContext).setCameraPath(defaultCameraPath);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void handleMessage(Message message) {
	}

	/**
	 * Time of the last back press that showed the exit hint; starting at 0 makes the first press
	 * always show the hint.
	 */
	private long exitTime = 0;

	@Override
	public void onBackPressed() {
		if (mFragmentIndex == 1) {
			// When the monitor fragment reports true it has consumed the press, and nothing else
			// happens.
			if (mFragmentMonitor.onBack()) {
				return;
			}
		}

		// Example: a press at time t shows the hint and records t; a second press at t+1500 ms
		// finishes and ends the process, while one at t+2500 ms only shows the hint again and
		// restarts the window.
		if (System.currentTimeMillis() - exitTime > 2000) {
			Toast.makeText(mContext, R.string.back_hint, Toast.LENGTH_SHORT)
					.show();
			exitTime = System.currentTimeMillis();
		} else {
			finish();
			System.exit(0);
		}
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.activity_main);
		mFragmentHome = new FragmentHome();
		mFragmentMonitor = new FragmentMonitor();
		mFragmentData = new FragmentData();
		mFragmentMy = new FragmentMy();
		mFragmentManager.beginTransaction()
				.replace(R.id.fragment_container, mFragmentHome)
				.commitNowAllowingStateLoss();
		mFragmentIndex = 0;
		setTab(findViewById(R.id.rl_home));
		initMenu();
	}

	@Override
	protected int setStatusBarColor() {
		return ContextCompat.getColor(getApplicationContext(),R.color.color_blue_00a0aa);
	}

	private void initMenu() {
		findViewById(R.id.rl_home).setOnClickListener(this);
		findViewById(R.id.rl_monitor).setOnClickListener(this);
		findViewById(R.id.rl_data).setOnClickListener(this);
		findViewById(R.id.rl_my).setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {
		// The highlight updates before the switch, so tapping the current tab re-marks it but does
		// not recreate its fragment.
		setTab(view);
		switch (view.getId()) {
		case R.id.rl_home:
			// The same fragment instance is reused on every visit; replacing only on a change
			// avoids rebuilding the visible fragment.
			if (mFragmentIndex != 0) {
				mFragmentManager.beginTransaction()
						.replace(R.id.fragment_container, mFragmentHome)
						.commitNowAllowingStateLoss();
			}
			mFragmentIndex = 0;
			break;
		case R.id.rl_monitor:
			if (mFragmentIndex != 1) {
				mFragmentManager
						.beginTransaction()
						.replace(R.id.fragment_container, mFragmentMonitor)
						.commitNowAllowingStateLoss();
			}
			mFragmentIndex = 1;
			break;
		case R.id.rl_data:
			if (mFragmentIndex != 2) {
				mFragmentManager.beginTransaction()
						.replace(R.id.fragment_container, mFragmentData)
						.commitNowAllowingStateLoss();
			}
			mFragmentIndex = 2;
			break;
		case R.id.rl_my:
			if (mFragmentIndex != 3) {
				mFragmentManager.beginTransaction()
						.replace(R.id.fragment_container, mFragmentMy)
						.commitNowAllowingStateLoss();
			}
			mFragmentIndex = 3;
			break;
		}
	}

	public void setTabMonitor() {
		// Goes through performClick so the highlight, fragment swap and index follow the same path
		// as a user tap.
		findViewById(R.id.rl_monitor).performClick();
	}

	private void setTab(View selectView) {
		findViewById(R.id.rl_home).setSelected(false);
		findViewById(R.id.rl_monitor).setSelected(false);
		findViewById(R.id.rl_data).setSelected(false);
		findViewById(R.id.rl_my).setSelected(false);
		selectView.setSelected(true);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1001 opens the login screen, 1005 switches to the monitor tab, and other codes are
		// ignored.
		if (resultCode == 1001) {
			startLogin();
		} else if (resultCode == 1005) {
			setTabMonitor();
		}
	}

	public void startLogin() {
		Intent intent = new Intent();
		intent.setClass(mContext, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
