/*
 * Wraps a BDMapView in a linear layout and keeps it as its IMapView.
 */
package com.fw.gps.map;

import android.app.Activity;
import android.widget.LinearLayout;

public class FwMapView extends LinearLayout {

	IMapView mapView = null;

	public FwMapView(Activity context) {
		super(context);
		BDMapView sView = new BDMapView(context);
		addView(sView);
		mapView = sView;
	}

}
