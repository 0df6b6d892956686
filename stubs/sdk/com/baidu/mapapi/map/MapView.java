/*
 * Stand-in for the Baidu map SDK 2.x (com.baidu.mapapi.map.MapView), written from the app's
 * callers. There is no map renderer behind it: it is a ViewGroup, inflatable from layouts, that
 * keeps its centre, zoom level and overlays, draws a plain background with the overlays
 * (polylines, the user's dot) and lays its child views out at their map points. The projection is
 * a simple Mercator one: at zoom z the whole world is 256 * 2^z pixels wide, and the centre sits in
 * the middle of the view. Dragging the map moves its centre. After the centre or zoom changes, the
 * registered MKMapStatusChangeListener is told on the main thread.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	private static final float MIN_ZOOM = 3f;
	private static final float MAX_ZOOM = 19f;
	private static final double EARTH_RADIUS = 6378137.0;
	private static final String KEY_LAT = "com.baidu.mapapi.map.MapView.lat";
	private static final String KEY_LNG = "com.baidu.mapapi.map.MapView.lng";
	private static final String KEY_ZOOM = "com.baidu.mapapi.map.MapView.zoom";

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Paint gridPaint = new Paint();

	/** Until the app sets one: Beijing, at a city-wide zoom. */
	private GeoPoint center = new GeoPoint(39915000, 116404000);
	private float zoom = 12f;

	private MKMapStatusChangeListener statusListener;
	private boolean statusChangePending;
	private boolean satellite;
	private boolean builtInZoomControls;
	private boolean scaleControl;

	private float lastX, lastY, downX, downY;
	private boolean dragging;
	private final int touchSlop;

	private final Runnable statusChange = new Runnable() {
		@Override
		public void run() {
			statusChangePending = false;
			if (statusListener != null) {
				statusListener.onMapStatusChange(new MKMapStatus());
			}
		}
	};

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		gridPaint.setStrokeWidth(1);
	}

	// ---- what the app calls ----

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public float getZoomLevel() {
		return zoom;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	/**
	 * The highest whole zoom level at which both points fit in the view (at least the minimum
	 * level).
	 */
	public int getZoomToBound(GeoPoint p1, GeoPoint p2) {
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			w = dm.widthPixels;
			h = dm.heightPixels;
		}
		double dx = Math.abs(mercX(p1) - mercX(p2));
		double dy = Math.abs(mercY(p1) - mercY(p2));
		for (int z = (int) MAX_ZOOM; z > (int) MIN_ZOOM; z--) {
			double world = worldSize(z);
			if (dx * world <= w && dy * world <= h) {
				return z;
			}
		}
		return (int) MIN_ZOOM;
	}

	public void regMapStatusChangeListener(MKMapStatusChangeListener listener) {
		this.statusListener = listener;
	}

	public void refresh() {
		requestLayout();
		invalidate();
	}

	public void destroy() {
		mainHandler.removeCallbacks(statusChange);
		statusChangePending = false;
		statusListener = null;
		overlays.clear();
	}

	/** Nothing to pause: there is no renderer behind this map. */
	public void onPause() {
	}

	public void onResume() {
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(KEY_LAT, center.getLatitudeE6());
		outState.putInt(KEY_LNG, center.getLongitudeE6());
		outState.putFloat(KEY_ZOOM, zoom);
	}

	public void onRestoreInstanceState(Bundle state) {
		if (state != null && state.containsKey(KEY_LAT)) {
			moveTo(new GeoPoint(state.getInt(KEY_LAT), state.getInt(KEY_LNG)), state.getFloat(KEY_ZOOM));
		}
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public void setSatellite(boolean on) {
		if (satellite != on) {
			satellite = on;
			invalidate();
		}
	}

	public void showScaleControl(boolean show) {
		scaleControl = show;
		invalidate();
	}

	// ---- state and projection, for the other classes of this package ----

	/** Moves the map; the zoom is kept within the minimum and maximum levels. */
	void moveTo(GeoPoint newCenter, float newZoom) {
		if (newCenter == null) {
			newCenter = center;
		}
		newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
		if (newCenter.equals(center) && newZoom == zoom) {
			return;
		}
		center = newCenter;
		zoom = newZoom;
		requestLayout();
		invalidate();
		if (!statusChangePending) {
			statusChangePending = true;
			mainHandler.post(statusChange);
		}
	}

	private static double worldSize(double z) {
		return 256.0 * Math.pow(2.0, z);
	}

	private static double mercX(GeoPoint p) {
		return (p.getLongitudeE6() / 1e6 + 180.0) / 360.0;
	}

	private static double mercY(GeoPoint p) {
		double lat = Math.max(-85.05112878, Math.min(85.05112878, p.getLatitudeE6() / 1e6));
		double phi = Math.toRadians(lat);
		return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
	}

	/** Where a map point is in this view, in pixels. */
	PointF toScreen(GeoPoint p) {
		double world = worldSize(zoom);
		float x = (float) (getWidth() / 2.0 + (mercX(p) - mercX(center)) * world);
		float y = (float) (getHeight() / 2.0 + (mercY(p) - mercY(center)) * world);
		return new PointF(x, y);
	}

	/** Ground metres per pixel at the centre. */
	double metresPerPixel() {
		return 2 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(center.getLatitudeE6() / 1e6))
				/ worldSize(zoom);
	}

	private void panBy(float dxPx, float dyPx) {
		double world = worldSize(zoom);
		double mx = mercX(center) - dxPx / world;
		double my = mercY(center) - dyPx / world;
		mx = mx - Math.floor(mx);
		my = Math.max(0, Math.min(1, my));
		double lng = mx * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
		moveTo(new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lng * 1e6)), zoom);
	}

	// ---- ViewGroup ----

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = fill(widthMeasureSpec, getSuggestedMinimumWidth());
		int h = fill(heightMeasureSpec, getSuggestedMinimumHeight());
		setMeasuredDimension(w, h);
		int childW = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
		int childH = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				measureChild(child, childW, childH);
			}
		}
	}

	/** A map takes all the room it is offered. */
	private static int fill(int spec, int min) {
		int size = MeasureSpec.getSize(spec);
		if (MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED) {
			size = Math.max(min, 256);
		}
		return size;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			float ax = lp.x;
			float ay = lp.y;
			if (lp.point != null) {
				PointF p = toScreen(lp.point);
				ax += p.x;
				ay += p.y;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left;
			switch (lp.align & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				left = Math.round(ax - w / 2f);
				break;
			case Gravity.RIGHT:
				left = Math.round(ax - w);
				break;
			default:
				left = Math.round(ax);
			}
			int top;
			switch (lp.align & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL:
				top = Math.round(ay - h / 2f);
				break;
			case Gravity.BOTTOM:
				top = Math.round(ay - h);
				break;
			default:
				top = Math.round(ay);
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, 0, 0,
				LayoutParams.TOP_LEFT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		if (p instanceof LayoutParams) {
			LayoutParams m = (LayoutParams) p;
			return new LayoutParams(m.width, m.height, m.point, m.x, m.y, m.align);
		}
		return new LayoutParams(p.width, p.height, null, 0, 0, LayoutParams.TOP_LEFT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(getContext(), attrs);
		return new LayoutParams(p.width, p.height, null, 0, 0, LayoutParams.TOP_LEFT);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? 0xff33402f : 0xfff2efe9);
		// Tile edges of the whole zoom level, so that moving the map shows.
		gridPaint.setColor(satellite ? 0xff4a5a44 : 0xffdcd7cc);
		double world = worldSize(Math.floor(zoom));
		double scale = worldSize(zoom) / world;
		double tile = 256 * scale;
		double ox = getWidth() / 2.0 - mercX(center) * world * scale;
		double oy = getHeight() / 2.0 - mercY(center) * world * scale;
		for (double x = ox - Math.ceil(ox / tile) * tile; x < getWidth(); x += tile) {
			canvas.drawLine((float) x, 0, (float) x, getHeight(), gridPaint);
		}
		for (double y = oy - Math.ceil(oy / tile) * tile; y < getHeight(); y += tile) {
			canvas.drawLine(0, (float) y, getWidth(), (float) y, gridPaint);
		}
		for (Overlay o : new ArrayList<Overlay>(overlays)) {
			if (o != null) {
				o.draw(canvas, this);
			}
		}
		if (scaleControl) {
			drawScale(canvas);
		}
	}

	/** A scale bar at the bottom left, a round number of metres about 100 pixels long. */
	private void drawScale(Canvas canvas) {
		double mpp = metresPerPixel();
		double metres = mpp * 100;
		double step = Math.pow(10, Math.floor(Math.log10(metres)));
		double nice = metres >= 5 * step ? 5 * step : metres >= 2 * step ? 2 * step : step;
		float len = (float) (nice / mpp);
		float x0 = 16;
		float y0 = getHeight() - 16;
		gridPaint.setColor(0xff333333);
		gridPaint.setStrokeWidth(3);
		canvas.drawLine(x0, y0, x0 + len, y0, gridPaint);
		gridPaint.setStrokeWidth(1);
		gridPaint.setTextSize(20);
		String label = nice >= 1000 ? (long) (nice / 1000) + "公里" : (long) nice + "米";
		canvas.drawText(label, x0, y0 - 8, gridPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = e.getX();
			downY = lastY = e.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(e.getX() - downX, e.getY() - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				panBy(e.getX() - lastX, e.getY() - lastY);
			}
			lastX = e.getX();
			lastY = e.getY();
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				if (controller.isClickEnabled()) {
					for (Overlay o : new ArrayList<Overlay>(overlays)) {
						if (o instanceof MyLocationOverlay && ((MyLocationOverlay) o).tap(this, e.getX(), e.getY())) {
							break;
						}
					}
				}
				performClick();
			}
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		default:
			return super.onTouchEvent(e);
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/**
	 * Where a child view goes: at a map point (moved by x, y pixels), or, without a point, at
	 * x, y in the view; align says which of the child's corners or edges sits there.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		/** Gravity.TOP | Gravity.LEFT. */
		public static final int TOP_LEFT = 51;
		/** Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL. */
		public static final int BOTTOM_CENTER = 81;

		public GeoPoint point;
		public int x;
		public int y;
		int align;

		public LayoutParams(int width, int height, GeoPoint point, int align) {
			this(width, height, point, 0, 0, align);
		}

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int align) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.align = align;
		}
	}
}
