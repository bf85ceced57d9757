/*
 * Stand-in for the Getui push SDK (an outside push service, not rebuilt): called members only.
 * The push service would deliver its messages as broadcasts of ACTION to the app's
 * GexinSdkMsgReceiver, with an int extra "action" (10001 payload, 10002 client id); here nothing
 * connects, so initialize does nothing and only a broadcast sent by hand reaches the receiver.
 */
package com.igexin.slavesdk;

import android.content.Context;

public class MessageManager {

	public static final String ACTION = "com.igexin.sdk.action.duiai";

	private static final MessageManager INSTANCE = new MessageManager();

	public static MessageManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
	}
}
