/*
 * Stand-in for the Baidu map SDK 2.x (com.baidu.mapapi.map.GraphicsOverlay), written from the
 * app's callers: an overlay holding the Graphics given to setData (a null one is ignored) until
 * removeAll. The stand-in MapView draws their polylines.
 */
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class GraphicsOverlay extends Overlay {

	private final MapView mapView;
	final List<Graphic> graphics = new ArrayList<Graphic>();

	public GraphicsOverlay(MapView mapView) {
		this.mapView = mapView;
	}

	/** Adds a graphic to this overlay. */
	public void setData(Graphic graphic) {
		if (graphic != null) {
			graphics.add(graphic);
		}
	}

	public void removeAll() {
		graphics.clear();
	}

	@Override
	void draw(Canvas canvas, MapView view) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		for (Graphic g : graphics) {
			if (g.geometry == null || g.geometry.polyLine == null || g.geometry.polyLine.length < 2) {
				continue;
			}
			Symbol s = g.symbol;
			paint.setColor(s != null && s.lineColor != null ? s.lineColor.toArgb() : 0xff0000ff);
			paint.setStrokeWidth(s != null && s.lineWidth > 0 ? s.lineWidth : 3);
			Path path = new Path();
			boolean first = true;
			for (GeoPoint p : g.geometry.polyLine) {
				if (p == null) {
					continue;
				}
				PointF xy = view.toScreen(p);
				if (first) {
					path.moveTo(xy.x, xy.y);
					first = false;
				} else {
					path.lineTo(xy.x, xy.y);
				}
			}
			canvas.drawPath(path, paint);
		}
	}
}
