/*
 * Stand-in for the Baidu map SDK 2.x (com.baidu.mapapi.MKGeneralListener), written from the app's
 * callers: the type that BMapManager.init takes. The app only passes an instance
 * (MyApplication.MyGeneralListener) and never names a callback, and this stand-in has no network
 * or key check to report, so the interface has no methods.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {
}
