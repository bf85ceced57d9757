/*
 * Stand-in for the Tencent WeChat SDK (sharing into another app, which is not here): called
 * members only. WeChat is not installed here: the API object registers, shares
 * nothing, and finds no WeChat answer in any intent, so it never reports a share by itself.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				return false;
			}

			public boolean sendReq(BaseReq req) {
				return false;
			}
		};
	}
}
