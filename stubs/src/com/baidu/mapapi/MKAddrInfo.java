/*
 * Stand-in for the Baidu map SDK (the device's location and the map service), which can't be had
 * here: called members only. The address found for a point.
 */
package com.baidu.mapapi;

public class MKAddrInfo {
	public GeoPoint geoPt;
	public String strAddr;
}
