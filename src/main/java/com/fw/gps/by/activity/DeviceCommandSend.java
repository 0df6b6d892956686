package com.fw.gps.by.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.fw.gps.chezaixian.ui.fragment.FragmentDeviceCommandSend;

/**
 * Command menu of one device, opened from DeviceCommand with "DeviceId". The newer interface's
 * FragmentDeviceCommandSend does the work (it loads the device type itself); its back button
 * finishes this screen and a 1001 reply is set as this screen's result.
 */
public class DeviceCommandSend extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putInt("DeviceId", getIntent().getIntExtra("DeviceId", 0));
			FragmentDeviceCommandSend fragment = new FragmentDeviceCommandSend();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment).commit();
		}
	}
}
