/*
 * Stand-in for the Baidu location SDK (com.baidu.location.LocationClientOption), written from the
 * app's callers: how a LocationClient locates. Only the scan span changes what the stand-in does
 * (how often a started client repeats the fix); GPS use and coordinate type are kept as given.
 */
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	String coorType;
	int scanSpan;

	public LocationClientOption() {
	}

	public void setOpenGps(boolean open) {
		this.openGps = open;
	}

	public void setCoorType(String type) {
		this.coorType = type;
	}

	/** Milliseconds between fixes; below 1000 a started client reports once. */
	public void setScanSpan(int millis) {
		this.scanSpan = millis;
	}
}
