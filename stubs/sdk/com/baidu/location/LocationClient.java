/*
 * Stand-in for the Baidu location SDK (com.baidu.location.LocationClient), written from the app's
 * callers. There is no GPS behind it: it reports the fix it is given through setCurrentFix (this
 * stand-in's own method, standing for the device's position) and nothing while none is set. A
 * started client reports the current fix to its listeners on the main thread: once when started,
 * when requestLocation() is called, when a new fix is set, and every scan span while one is set.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private static final List<LocationClient> STARTED = new ArrayList<LocationClient>();
	private static BDLocation currentFix;

	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			deliver();
			int span = option.scanSpan;
			if (started && currentFix != null && span >= 1000) {
				main.postDelayed(this, span);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	/**
	 * Sets the position the device is at (null: no fix). Every started client reports it.
	 * This is the stand-in's own method, for starts and tests.
	 */
	public static void setCurrentFix(BDLocation fix) {
		List<LocationClient> clients;
		synchronized (STARTED) {
			currentFix = fix;
			clients = new ArrayList<LocationClient>(STARTED);
		}
		for (LocationClient c : clients) {
			c.reschedule();
		}
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option == null ? new LocationClientOption() : option;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		synchronized (STARTED) {
			STARTED.add(this);
		}
		reschedule();
	}

	public void stop() {
		started = false;
		synchronized (STARTED) {
			STARTED.remove(this);
		}
		main.removeCallbacks(tick);
	}

	/** Asks a started client for a fix now; it reports one if the device has one. */
	public void requestLocation() {
		if (started) {
			reschedule();
		}
	}

	private void reschedule() {
		main.removeCallbacks(tick);
		if (started && currentFix != null) {
			main.post(tick);
		}
	}

	private void deliver() {
		BDLocation fix = currentFix;
		if (!started || fix == null) {
			return;
		}
		for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
			l.onReceiveLocation(fix);
		}
	}
}
