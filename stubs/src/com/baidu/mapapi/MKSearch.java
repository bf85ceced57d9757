/*
 * Stand-in for the Baidu map SDK (the device's location and the map service), which can't be had
 * here: called members only. Reverse geocoding hands on to Android's Geocoder, off the main
 * thread, and reports to the listener on the main thread (null and an error code when no address
 * is found).
 */
package com.baidu.mapapi;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class MKSearch {

	private BMapManager manager;
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.manager = manager;
		this.listener = listener;
		return true;
	}

	public int reverseGeocode(final GeoPoint point) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				MKAddrInfo info = null;
				try {
					List<Address> found = new Geocoder(manager.context).getFromLocation(
							point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, 1);
					if (found != null && !found.isEmpty()) {
						Address a = found.get(0);
						StringBuilder text = new StringBuilder();
						for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
							text.append(a.getAddressLine(i));
						}
						info = new MKAddrInfo();
						info.geoPt = point;
						info.strAddr = text.toString();
					}
				} catch (Exception e) {
					info = null;
				}
				final MKAddrInfo result = info;
				handler.post(new Runnable() {
					public void run() {
						listener.onGetAddrResult(result, result == null ? 100 : 0);
					}
				});
			}
		}.start();
		return 0;
	}
}
