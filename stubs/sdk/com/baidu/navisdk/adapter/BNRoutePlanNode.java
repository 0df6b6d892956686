/*
 * Stand-in for the Baidu navigation SDK (com.baidu.navisdk.adapter.BNRoutePlanNode), written from
 * the app's callers: one end of a route, longitude first, in the given coordinate type. It is
 * Serializable because the app passes it to BNDemoGuideActivity in a Bundle.
 */
package com.baidu.navisdk.adapter;

import java.io.Serializable;

public class BNRoutePlanNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private final double longitude;
	private final double latitude;
	private final String name;
	private final String description;
	private final CoordinateType coordinateType;

	public BNRoutePlanNode(double longitude, double latitude, String name, String description,
			CoordinateType coordinateType) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.name = name;
		this.description = description;
		this.coordinateType = coordinateType;
	}

	@Override
	public String toString() {
		return name + " (" + longitude + ", " + latitude + ", " + coordinateType + ")";
	}

	/** The coordinate systems a node's position can be given in. */
	public enum CoordinateType {
		GCJ02, WGS84, BD09_MC, BD09LL
	}
}
