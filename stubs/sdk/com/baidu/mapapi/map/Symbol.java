/*
 * Stand-in for the Baidu map SDK 2.x (com.baidu.mapapi.map.Symbol), written from the app's
 * callers: how a Geometry is drawn, here a line colour and width. Color is an inner (non-static)
 * class, built by the callers as symbol.new Color().
 */
package com.baidu.mapapi.map;

public class Symbol {

	Color lineColor;
	int lineWidth;

	public Symbol() {
	}

	public void setLineSymbol(Color color, int width) {
		this.lineColor = color;
		this.lineWidth = width;
	}

	/** An RGBA colour, each part 0-255. */
	public class Color {
		public int red;
		public int green;
		public int blue;
		public int alpha;

		public Color() {
		}

		int toArgb() {
			return android.graphics.Color.argb(alpha, red, green, blue);
		}
	}
}
