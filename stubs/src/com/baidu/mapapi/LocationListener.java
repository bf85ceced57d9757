/*
 * Stand-in for the Baidu map SDK (the device's location and the map service), which can't be had
 * here: called members only.
 */
package com.baidu.mapapi;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
