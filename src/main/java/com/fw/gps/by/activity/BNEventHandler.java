package com.fw.gps.by.activity;

import android.os.Bundle;
import android.util.Log;

/**
 * Receives the navigator's common events (NavEventListener.onCommonEventCall) from the route
 * planners and logs them.
 */
public class BNEventHandler {
	private static final String TAG = "BNEventHandler";
	private static BNEventHandler mInstance = null;

	public static synchronized BNEventHandler getInstance() {
		if (mInstance == null) {
			mInstance = new BNEventHandler();
		}
		return mInstance;
	}

	public void handleNaviEvent(int what, int arg1, int arg2, Bundle bundle) {
		Log.i(TAG, "handleNaviEvent what=" + what + " arg1=" + arg1 + " arg2=" + arg2 + " " + bundle);
	}
}
