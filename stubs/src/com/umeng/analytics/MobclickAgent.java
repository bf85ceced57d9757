/*
 * Stand-in for the Umeng analytics SDK (an outside analytics service, not rebuilt): called members
 * only, each doing nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onError(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String event, String label) {
	}
}
