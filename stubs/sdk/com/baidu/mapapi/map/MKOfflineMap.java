/*
 * Stand-in for the Baidu map SDK 2.x (com.baidu.mapapi.map.MKOfflineMap), written from the app's
 * callers. Nothing is downloaded: it offers a fixed list of cities (its own numbering, not the
 * vendor's) and keeps, for the whole process as the device would, the download state it is asked
 * for: start() puts a city in the download list as downloading (status 1), pause() suspends it
 * (status 3), remove() drops it. After each change the listener is told, on the main thread, with
 * type 0 and the city's id. scan() finds no package on storage and returns 0.
 */
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MKOfflineMap {

	private static final int TYPE_DOWNLOAD_UPDATE = 0;
	private static final int STATUS_DOWNLOADING = 1;
	private static final int STATUS_SUSPENDED = 3;

	/** id, name, package size in bytes. */
	private static final Object[][] CITIES = {
			{ 1, "全国基础包", 11_796_480 },
			{ 2, "北京市", 60_293_120 },
			{ 3, "上海市", 44_564_480 },
			{ 4, "天津市", 28_835_840 },
			{ 5, "重庆市", 37_748_736 },
			{ 6, "广州市", 41_943_040 },
			{ 7, "深圳市", 35_651_584 },
			{ 8, "杭州市", 33_554_432 },
			{ 9, "南京市", 27_262_976 },
			{ 10, "武汉市", 30_408_704 },
			{ 11, "成都市", 34_603_008 },
			{ 12, "西安市", 23_068_672 },
	};

	/** The download list, by city id, in the order the cities were started. */
	private static final Map<Integer, MKOLUpdateElement> DOWNLOADS = new LinkedHashMap<Integer, MKOLUpdateElement>();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private MKOfflineMapListener listener;

	public MKOfflineMap() {
	}

	public boolean init(MapController controller, MKOfflineMapListener listener) {
		this.listener = listener;
		return true;
	}

	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
		for (Object[] c : CITIES) {
			MKOLSearchRecord r = new MKOLSearchRecord();
			r.cityID = (Integer) c[0];
			r.cityName = (String) c[1];
			r.size = (Integer) c[2];
			list.add(r);
		}
		return list;
	}

	/** The cities in the download list; the elements are the live state kept here. */
	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		synchronized (DOWNLOADS) {
			return new ArrayList<MKOLUpdateElement>(DOWNLOADS.values());
		}
	}

	/** The state of one city, or null when it is not in the download list. */
	public MKOLUpdateElement getUpdateInfo(int cityID) {
		synchronized (DOWNLOADS) {
			return DOWNLOADS.get(cityID);
		}
	}

	/** Starts (or resumes) a city's download; false for a city this map does not offer. */
	public boolean start(int cityID) {
		String name = cityName(cityID);
		if (name == null) {
			return false;
		}
		synchronized (DOWNLOADS) {
			MKOLUpdateElement e = DOWNLOADS.get(cityID);
			if (e == null) {
				e = new MKOLUpdateElement();
				e.cityID = cityID;
				e.cityName = name;
				DOWNLOADS.put(cityID, e);
			}
			e.status = STATUS_DOWNLOADING;
		}
		report(cityID);
		return true;
	}

	/** Suspends a city's download; false when it is not downloading. */
	public boolean pause(int cityID) {
		synchronized (DOWNLOADS) {
			MKOLUpdateElement e = DOWNLOADS.get(cityID);
			if (e == null || e.status != STATUS_DOWNLOADING) {
				return false;
			}
			e.status = STATUS_SUSPENDED;
		}
		report(cityID);
		return true;
	}

	/** Drops a city from the download list; false when it is not there. */
	public boolean remove(int cityID) {
		synchronized (DOWNLOADS) {
			if (DOWNLOADS.remove(cityID) == null) {
				return false;
			}
		}
		report(cityID);
		return true;
	}

	/** Imports offline packages found on storage; this stand-in finds none. */
	public int scan() {
		return 0;
	}

	public void destroy() {
		listener = null;
		mainHandler.removeCallbacksAndMessages(null);
	}

	private static String cityName(int cityID) {
		for (Object[] c : CITIES) {
			if ((Integer) c[0] == cityID) {
				return (String) c[1];
			}
		}
		return null;
	}

	private void report(final int cityID) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
				}
			}
		});
	}
}
