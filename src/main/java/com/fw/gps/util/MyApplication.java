package com.fw.gps.util;

import android.app.Application;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.fw.gps.model.TreeNode;
import com.vise.xsnow.cache.QuickShPref;
import com.vise.xsnow.log.LogClearManager;
import com.vise.xsnow.log.MGLogger;

import java.util.Map;

/**
 * The application object (the manifest names it). It holds what the screens share: the device and
 * group trees once loaded (null until then, and again after a new login), and the one Baidu map
 * engine, which the first map screen creates. Before anything logs, onCreate sets up the file log
 * and the preferences that LogClearManager keeps its dates in, and starts the daily clearing of
 * old logs.
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	/** Devices by DeviceId; null until a device list has been loaded. */
	public static Map<String, TreeNode> listDevice;

	/** Groups by group id; null until a device list has been loaded. */
	public static Map<String, TreeNode> listGroup;

	/** The shared map engine; the first map screen creates and initialises it. */
	public BMapManager mBMapManager = null;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		MGLogger.init(this, true);
		QuickShPref.init(this, true);
		LogClearManager.setBootTime(this);
		LogClearManager.getInstance(this).startClear();
	}

	/** What the screens hand to BMapManager.init. */
	public static class MyGeneralListener implements MKGeneralListener {
	}
}
