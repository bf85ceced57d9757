/*
 * Stand-in for the Tencent WeChat SDK (sharing into another app, which is not here): called
 * members only.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
