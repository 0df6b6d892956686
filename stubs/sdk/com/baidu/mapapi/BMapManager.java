/*
 * Stand-in for the Baidu map SDK 2.x (com.baidu.mapapi.BMapManager), written from the app's
 * callers: the map engine the app creates once on its Application and initialises with a
 * listener. There is no engine behind it and no key or network to check: init keeps the listener
 * and succeeds.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	private MKGeneralListener listener;

	public BMapManager(Context context) {
	}

	/** Initialises the engine; always succeeds here. */
	public boolean init(MKGeneralListener listener) {
		this.listener = listener;
		return true;
	}
}
