/*
 * Stand-in for the Umeng update SDK (an outside app-update service, not rebuilt): called members
 * only, doing nothing.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void update(Context context) {
	}
}
