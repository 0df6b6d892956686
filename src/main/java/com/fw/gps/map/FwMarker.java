/*
 * Plain holder for a marker's position, name and icon resource ID.
 */
package com.fw.gps.map;

public class FwMarker {
	/**
	 * 标记位置
	 */
	public FwPoint location;

	/**
	 * 标记名称
	 */
	public String name;

	/**
	 * 标记图标资源ID
	 */
	public int icon;
}
