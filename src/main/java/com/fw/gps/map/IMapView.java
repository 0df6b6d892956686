package com.fw.gps.map;

/**
 * These are the map operations BDMapView implements. FwMapView keeps its map through this type.
 */
public interface IMapView {
	/**
	 * 设置中心坐标
	 * 
	 * @param point
	 */
	void setCenter(FwPoint point);

	/**
	 * 设置缩放级别
	 * 
	 * @param zoom
	 */
	void setZoom(int zoom);
}
