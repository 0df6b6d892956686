/*
 * Stand-in for the Baidu map SDK 2.x (com.baidu.mapapi.map.Overlay), written from the app's
 * callers: the common type of what goes into MapView.getOverlays() (GraphicsOverlay and
 * MyLocationOverlay). The stand-in MapView draws each overlay through draw().
 */
package com.baidu.mapapi.map;

import android.graphics.Canvas;

public abstract class Overlay {

	/** Draws this overlay on the map; the map gives the projection. */
	abstract void draw(Canvas canvas, MapView mapView);
}
