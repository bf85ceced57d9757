/*
 * Stand-in for the Baidu map SDK (the device's location and the map service), which can't be had
 * here: called members only. It hands on to Android's own LocationManager.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	Context context;
	private MKLocationManager locationManager;

	public BMapManager(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.locationManager = new MKLocationManager(this.context);
	}

	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}

	public MKLocationManager getLocationManager() {
		return locationManager;
	}

	public boolean start() {
		return true;
	}

	public boolean stop() {
		return true;
	}
}
