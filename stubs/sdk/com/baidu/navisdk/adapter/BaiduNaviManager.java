/*
 * Stand-in for the Baidu navigation SDK (com.baidu.navisdk.adapter.BaiduNaviManager), written
 * from the app's callers. There is no navigator behind it: init reports, asynchronously on the
 * main thread, initStart, onAuthResult(0, ...) and initSuccess (or initFailed without an activity
 * or storage folder), after which isNaviInited() is true. launchNavigator plans a route between
 * the nodes it is given: on the main thread it calls onJumpToNavigator when the navigator is
 * initialised and there are at least two nodes, and onRoutePlanFailed otherwise. The app then
 * opens its own guide screen. No TTS is played and no navigation events are sent.
 */
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BaiduNaviManager {

	private static BaiduNaviManager instance;
	private static volatile boolean inited;

	private BaiduNaviManager() {
	}

	public static synchronized BaiduNaviManager getInstance() {
		if (instance == null) {
			instance = new BaiduNaviManager();
		}
		return instance;
	}

	public static boolean isNaviInited() {
		return inited;
	}

	public void init(final Activity activity, final String sdcardRootPath, final String appFolderName,
			final NaviInitListener listener, BNOuterTTSPlayerCallback ttsCallback, Handler ttsHandler,
			TTSPlayStateListener ttsPlayStateListener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				boolean ok = activity != null && sdcardRootPath != null && appFolderName != null;
				if (listener != null) {
					listener.initStart();
					listener.onAuthResult(0, "");
				}
				if (ok) {
					inited = true;
				}
				if (listener != null) {
					if (ok) {
						listener.initSuccess();
					} else {
						listener.initFailed();
					}
				}
			}
		});
	}

	/** Plans a route from the first node to the last; the answer comes through the listener. */
	public boolean launchNavigator(Activity activity, List<BNRoutePlanNode> nodes, int preference,
			boolean isGpsNav, final RoutePlanListener listener, NavEventListener eventListener) {
		final List<BNRoutePlanNode> route = nodes == null ? new ArrayList<BNRoutePlanNode>()
				: new ArrayList<BNRoutePlanNode>(nodes);
		final boolean ok = inited && activity != null && route.size() >= 2 && !route.contains(null);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (ok) {
					listener.onJumpToNavigator();
				} else {
					listener.onRoutePlanFailed();
				}
			}
		});
		return ok;
	}

	public interface NaviInitListener {
		void onAuthResult(int status, String msg);

		void initStart();

		void initSuccess();

		void initFailed();
	}

	public interface RoutePlanListener {
		void onJumpToNavigator();

		void onRoutePlanFailed();
	}

	public interface NavEventListener {
		void onCommonEventCall(int what, int arg1, int arg2, Bundle bundle);
	}

	public interface TTSPlayStateListener {
		void playStart();

		void playEnd();
	}
}
