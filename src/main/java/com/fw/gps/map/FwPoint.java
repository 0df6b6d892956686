/*
 * Holds one position as several coordinate pairs; BDMapView centers using BLat/BLng.
 */
package com.fw.gps.map;

public class FwPoint {
	/**
	 * 纬度
	 */
	public double Lat;

	/**
	 * 经度
	 */
	public double Lng;

	public double GLat;

	public double GLng;

	/**
	 * 百度纬度
	 */
	public double BLat;

	/**
	 * 百度经度
	 */
	public double BLng;
}
