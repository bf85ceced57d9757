/*
 * Stand-in for the Tencent WeChat SDK (sharing into another app, which is not here): called
 * members only. A share's outcome: errCode 0 is success, -2 cancelled, -3 failed.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
	public int errCode;
	public String errStr;
}
