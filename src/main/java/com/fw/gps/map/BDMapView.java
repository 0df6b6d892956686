/*
 * Shows a Baidu map inside a linear layout and implements IMapView by passing center and zoom to
 * the map's controller. The constructor makes sure the application-wide Baidu engine exists before
 * it builds the MapView.
 */
package com.fw.gps.map;

import android.app.Activity;
import android.graphics.Canvas;
import android.widget.LinearLayout;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.fw.gps.util.MyApplication;

public class BDMapView extends LinearLayout implements IMapView {

	BMapManager mBMapMan = null;
	MapView mMapView = null;
	MapController mMapController = null;

	public BDMapView(Activity context) {
		super(context);
		// 初始化引擎
		MyApplication app = MyApplication.getInstance();
		// The engine lives on the application singleton, so only the first view creates and
		// initializes it and later views reuse it.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(context.getApplicationContext());
			app.mBMapManager.init(new MyApplication.MyGeneralListener());
		}

		mMapView = new MapView(context);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();

		addView(mMapView);
	}

	@Override
	public void setCenter(FwPoint point) {
		// GeoPoint takes integer microdegrees, so a BLat of 39.915 becomes 39915000; the cast
		// truncates toward zero.
		GeoPoint gp = new GeoPoint((int) (point.BLat * 1e6),
				(int) (point.BLng * 1e6));
		mMapController.setCenter(gp);
	}

	@Override
	public void setZoom(int zoom) {
		mMapController.setZoom(zoom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

	}

}
