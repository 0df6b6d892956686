/*
 * Stand-in for the Baidu map SDK 2.x (com.baidu.mapapi.map.MKMapStatusChangeListener), written
 * from the app's callers: told, on the main thread, after the map's centre or zoom has changed.
 */
package com.baidu.mapapi.map;

public interface MKMapStatusChangeListener {
	void onMapStatusChange(MKMapStatus status);
}
