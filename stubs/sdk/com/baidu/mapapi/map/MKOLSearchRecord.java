/*
 * Stand-in for the Baidu map SDK 2.x (com.baidu.mapapi.map.MKOLSearchRecord), written from the
 * app's callers: a city whose offline map can be downloaded (size in bytes).
 */
package com.baidu.mapapi.map;

public class MKOLSearchRecord {
	public int cityID;
	public String cityName;
	public int size;
}
