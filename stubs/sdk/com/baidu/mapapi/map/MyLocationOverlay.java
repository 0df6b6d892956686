/*
 * Stand-in for the Baidu map SDK 2.x (com.baidu.mapapi.map.MyLocationOverlay), written from the
 * app's callers: an overlay that shows the user's position (a dot with its accuracy circle) from
 * the LocationData it is given. A tap on the dot calls dispatchTap(), which subclasses override.
 */
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MyLocationOverlay extends Overlay {

	/** Radius in pixels of the dot, and of the area a tap must hit. */
	static final float DOT_RADIUS = 12f;

	private final MapView mapView;
	private LocationData data;
	private boolean compass;

	public MyLocationOverlay(MapView mapView) {
		this.mapView = mapView;
	}

	public void setData(LocationData data) {
		this.data = data;
		if (mapView != null) {
			mapView.invalidate();
		}
	}

	public void enableCompass() {
		compass = true;
	}

	/** Called when the user taps the location dot; true means the tap was handled. */
	protected boolean dispatchTap() {
		return false;
	}

	/** Where the dot is on the map view, or null while there is no data. */
	PointF screenPoint(MapView view) {
		if (data == null) {
			return null;
		}
		return view.toScreen(new GeoPoint((int) (data.latitude * 1e6), (int) (data.longitude * 1e6)));
	}

	boolean tap(MapView view, float x, float y) {
		PointF p = screenPoint(view);
		if (p == null) {
			return false;
		}
		float dx = p.x - x;
		float dy = p.y - y;
		if (dx * dx + dy * dy > DOT_RADIUS * DOT_RADIUS * 4) {
			return false;
		}
		return dispatchTap();
	}

	@Override
	void draw(Canvas canvas, MapView view) {
		PointF p = screenPoint(view);
		if (p == null) {
			return;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float accuracyPx = (float) (data.accuracy / view.metresPerPixel());
		if (accuracyPx > DOT_RADIUS) {
			paint.setColor(0x302080ff);
			canvas.drawCircle(p.x, p.y, accuracyPx, paint);
		}
		paint.setColor(0xff2080ff);
		canvas.drawCircle(p.x, p.y, DOT_RADIUS, paint);
		if (compass) {
			paint.setStrokeWidth(3);
			double a = Math.toRadians(data.direction);
			canvas.drawLine(p.x, p.y, p.x + (float) (Math.sin(a) * DOT_RADIUS * 2),
					p.y - (float) (Math.cos(a) * DOT_RADIUS * 2), paint);
		}
	}
}
