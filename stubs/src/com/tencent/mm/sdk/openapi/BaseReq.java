/*
 * Stand-in for the Tencent WeChat SDK (sharing into another app, which is not here): called
 * members only.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
	public String transaction;
}
