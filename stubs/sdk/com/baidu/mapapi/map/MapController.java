/*
 * Stand-in for the Baidu map SDK 2.x (com.baidu.mapapi.map.MapController), written from the app's
 * callers: moves the centre and changes the zoom of the MapView it belongs to.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	private final MapView mapView;
	private boolean clickEnabled = true;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint center) {
		mapView.moveTo(center, mapView.getZoomLevel());
	}

	/** Sets the zoom level, kept within the map's minimum and maximum. */
	public void setZoom(float zoom) {
		mapView.moveTo(mapView.getMapCenter(), zoom);
	}

	public void enableClick(boolean enable) {
		clickEnabled = enable;
	}

	boolean isClickEnabled() {
		return clickEnabled;
	}
}
