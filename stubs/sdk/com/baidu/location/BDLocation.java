/*
 * Stand-in for the Baidu location SDK (com.baidu.location.BDLocation), written from the app's
 * callers: one position fix (degrees, accuracy radius in metres, heading in degrees). The app only
 * reads fixes; the constructor is this stand-in's own, for giving LocationClient a fix.
 */
package com.baidu.location;

public class BDLocation {

	private final double latitude;
	private final double longitude;
	private final float radius;
	private final float direction;

	public BDLocation(double latitude, double longitude, float radius, float direction) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.direction = direction;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	/** The heading in degrees (the vendor's spelling, as the app calls it). */
	public float getDerect() {
		return direction;
	}
}
