/*
 * Stand-in for the Baidu navigation SDK (com.baidu.navisdk.adapter.BNaviSettingManager), written
 * from the app's callers: the navigator's settings. The stand-in keeps what it is given; with no
 * guidance screen behind it, nothing reads them.
 */
package com.baidu.navisdk.adapter;

import android.os.Bundle;

public class BNaviSettingManager {

	private static int showTotalRoadConditionBar;
	private static int voiceMode;
	private static int realRoadCondition;
	private static boolean autoQuitWhenArrived;
	private static final Bundle sdkParams = new Bundle();

	private BNaviSettingManager() {
	}

	public static void setShowTotalRoadConditionBar(int mode) {
		showTotalRoadConditionBar = mode;
	}

	public static void setVoiceMode(int mode) {
		voiceMode = mode;
	}

	public static void setRealRoadCondition(int mode) {
		realRoadCondition = mode;
	}

	public static void setIsAutoQuitWhenArrived(boolean quit) {
		autoQuitWhenArrived = quit;
	}

	public static void setNaviSdkParam(Bundle params) {
		if (params != null) {
			sdkParams.putAll(params);
		}
	}
}
