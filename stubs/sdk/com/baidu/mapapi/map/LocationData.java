/*
 * Stand-in for the Baidu map SDK 2.x (com.baidu.mapapi.map.LocationData), written from the app's
 * callers: the user's own position as MyLocationOverlay shows it (degrees, metres, degrees).
 */
package com.baidu.mapapi.map;

public class LocationData {
	public double latitude;
	public double longitude;
	public float accuracy;
	public float direction;

	public LocationData() {
	}
}
