/*
 * Application subclass that holds a public Baidu map manager reference, which starts as null, and
 * a key string that starts empty; a nested static listener receives the map library's network and
 * permission callbacks.
 */
package com.solrelin.duiai;

import android.app.Application;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

/**
 * 应用程序类，保存百度地图管理器（定位与地址解析）
 *
 */
public class BMapApiDemoApp extends Application {

	public BMapManager mBMapMan = null;
	public String mStrKey = "";

	/**
	 * 百度地图的网络与授权状态回调
	 */
	public static class MyGeneralListener implements MKGeneralListener {

		/**
		 * Both callbacks receive an error code and leave it unhandled.
		 */
		@Override
		public void onGetNetworkState(int error) {
		}

		@Override
		public void onGetPermissionState(int error) {
		}
	}
}
