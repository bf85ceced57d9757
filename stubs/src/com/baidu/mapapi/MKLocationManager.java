/*
 * Stand-in for the Baidu map SDK (the device's location and the map service), which can't be had
 * here: called members only. It hands each listener the device's last known location from
 * Android's LocationManager, then each later fix that Android reports.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Each listener gets one Android wrapper, registered with every enabled provider at zero minimum
 * time and distance; the newest last-known fix is posted to the main thread and dropped if
 * removeUpdates ran first.
 */
public class MKLocationManager {

	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, android.location.LocationListener> listeners =
			new HashMap<LocationListener, android.location.LocationListener>();

	MKLocationManager(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocationUpdates(final LocationListener listener) {
		if (listener == null || listeners.containsKey(listener)) {
			return;
		}
		android.location.LocationListener forward = new android.location.LocationListener() {
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			public void onProviderEnabled(String provider) {
			}
			public void onProviderDisabled(String provider) {
			}
		};
		listeners.put(listener, forward);
		for (String provider : manager.getProviders(true)) {
			manager.requestLocationUpdates(provider, 0L, 0f, forward, Looper.getMainLooper());
		}
		Location last = null;
		for (String provider : manager.getProviders(true)) {
			Location l = manager.getLastKnownLocation(provider);
			if (l != null && (last == null || l.getTime() > last.getTime())) {
				last = l;
			}
		}
		final Location fix = last;
		if (fix != null) {
			handler.post(new Runnable() {
				public void run() {
					if (listeners.containsKey(listener)) {
						listener.onLocationChanged(fix);
					}
				}
			});
		}
	}

	public void removeUpdates(LocationListener listener) {
		android.location.LocationListener forward = listeners.remove(listener);
		if (forward != null) {
			manager.removeUpdates(forward);
		}
	}
}
