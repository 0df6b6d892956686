package com.fw.gps.model;

/**
 * 车位置实体类
 */
public class Location {
	/**
	 * 设备编号
	 */
	public int deviceid;

	/** 纬度 */
	public double lat;

	/** 经度 */
	public double lng;

	/** 行驶方向 */
	public String course;

	/**
	 * 速度
	 */
	public double speed;

	/** 区分多状态 */
	public int status;

	/**
	 * 车名称
	 */
	public String name;

	/**
	 * 最后刷新时间
	 */
	public String time;

	/**
	 * 车图标
	 */
	public String icon;
}
