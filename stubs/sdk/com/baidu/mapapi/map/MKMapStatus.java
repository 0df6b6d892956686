/*
 * Stand-in for the Baidu map SDK 2.x (com.baidu.mapapi.map.MKMapStatus), written from the app's
 * callers: the map state handed to MKMapStatusChangeListener. The callers never read it (they ask
 * the MapView instead), so it carries nothing.
 */
package com.baidu.mapapi.map;

public class MKMapStatus {

	MKMapStatus() {
	}
}
