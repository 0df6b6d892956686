/*
 * Stand-in for the Baidu location SDK (com.baidu.location.BDLocationListener), written from the
 * app's callers: receives fixes on the main thread. This stand-in has no points of interest, so
 * it never calls onReceivePoi.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
