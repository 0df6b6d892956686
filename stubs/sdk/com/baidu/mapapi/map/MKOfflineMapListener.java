/*
 * Stand-in for the Baidu map SDK 2.x (com.baidu.mapapi.map.MKOfflineMapListener), written from the
 * app's callers: told on the main thread when an offline map changes. The stand-in MKOfflineMap
 * reports type 0 (a city's download state changed, state = its cityID).
 */
package com.baidu.mapapi.map;

public interface MKOfflineMapListener {
	void onGetOfflineMapState(int type, int state);
}
