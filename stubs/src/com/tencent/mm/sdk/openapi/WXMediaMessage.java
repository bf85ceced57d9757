/*
 * Stand-in for the Tencent WeChat SDK (sharing into another app, which is not here): called
 * members only.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	public interface IMediaObject {
	}

	public String title;
	public byte[] thumbData;
	public IMediaObject mediaObject;
}
