package com.fw.gps.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MapView;
import com.fw.gps.util.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The job of com.fw.gps.map: a map centred on a Baidu point at a zoom. */
@RunWith(RobolectricTestRunner.class)
public class FwMapViewTest {

	@Test
	public void centresTheMapOnABaiduPointAtAZoom() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FwMapView fw = new FwMapView(activity);
		activity.setContentView(fw);

		FwPoint point = new FwPoint();
		point.BLat = 39.915123;
		point.BLng = 116.403963;
		fw.mapView.setCenter(point);
		fw.mapView.setZoom(15);

		MapView map = ((BDMapView) fw.mapView).mMapView;
		assertSame(fw.mapView, map.getParent());
		assertEquals(39915123, map.getMapCenter().getLatitudeE6());
		assertEquals(116403963, map.getMapCenter().getLongitudeE6());
		assertEquals(15f, map.getZoomLevel(), 0f);

		// The map engine lives on the application and a second map reuses it.
		BMapManager engine = MyApplication.getInstance().mBMapManager;
		assertNotNull(engine);
		new FwMapView(activity);
		assertSame(engine, MyApplication.getInstance().mBMapManager);
	}
}
