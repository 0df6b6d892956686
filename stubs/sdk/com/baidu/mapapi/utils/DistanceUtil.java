/*
 * Stand-in for the Baidu map SDK 2.x (com.baidu.mapapi.utils.DistanceUtil), written from the app's
 * callers: the great-circle distance in metres between two points.
 */
package com.baidu.mapapi.utils;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class DistanceUtil {

	/** Mean radius of the Earth in metres. */
	private static final double EARTH_RADIUS = 6371008.8;

	private DistanceUtil() {
	}

	/**
	 * Haversine distance in metres between two points given in microdegrees.
	 */
	public static double getDistance(GeoPoint p1, GeoPoint p2) {
		double lat1 = Math.toRadians(p1.getLatitudeE6() / 1e6);
		double lat2 = Math.toRadians(p2.getLatitudeE6() / 1e6);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians((p2.getLongitudeE6() - p1.getLongitudeE6()) / 1e6);
		double s = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(s)));
	}
}
