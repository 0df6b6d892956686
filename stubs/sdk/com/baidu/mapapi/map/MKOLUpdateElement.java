/*
 * Stand-in for the Baidu map SDK 2.x (com.baidu.mapapi.map.MKOLUpdateElement), written from the
 * app's callers: the download state of one city's offline map. status is 1 while downloading and
 * 3 while suspended (the two values the app tests); ratio is the percentage downloaded; update
 * says whether a newer package exists.
 */
package com.baidu.mapapi.map;

public class MKOLUpdateElement {
	public int cityID;
	public String cityName;
	public int ratio;
	public int status;
	public boolean update;
}
