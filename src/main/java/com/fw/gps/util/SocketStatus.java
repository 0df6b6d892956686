/*
 * Names the states a socket connection can be in; the constants carry no data.
 */
package com.fw.gps.util;

// Socket状态
public enum SocketStatus {
	Padding, Open, Stop, ConnectError
}
