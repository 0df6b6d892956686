/*
 * Stand-in for the Baidu map SDK 2.x (com.baidu.mapapi.map.Geometry), written from the app's
 * callers: a shape, here only a polyline through map points.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Geometry {

	GeoPoint[] polyLine;

	public Geometry() {
	}

	public void setPolyLine(GeoPoint[] points) {
		this.polyLine = points == null ? null : points.clone();
	}
}
