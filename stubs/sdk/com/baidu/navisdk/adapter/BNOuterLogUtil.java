/*
 * Stand-in for the Baidu navigation SDK (com.baidu.navisdk.adapter.BNOuterLogUtil), written from
 * the app's callers: switches the navigator's own logging; the stand-in only keeps the switch.
 */
package com.baidu.navisdk.adapter;

public class BNOuterLogUtil {

	private static boolean logSwitcher;

	private BNOuterLogUtil() {
	}

	public static void setLogSwitcher(boolean on) {
		logSwitcher = on;
	}
}
