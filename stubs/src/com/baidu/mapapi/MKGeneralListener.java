/*
 * Stand-in for the Baidu map SDK (the device's location and the map service), which can't be had
 * here: called members only.
 */
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int error);

	void onGetPermissionState(int error);
}
