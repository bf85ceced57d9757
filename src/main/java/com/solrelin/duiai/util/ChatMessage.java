/*
 * Holds one chat message's values. They are set once in the constructor and read through getters,
 * and there are no setters.
 */
package com.solrelin.duiai.util;

import android.text.SpannableString;

/**
 * 聊天界面的一条消息：方向（0 收到，1 发出）、内容、头像、时间（秒）和图片地址（文字消息为空）。
 */
public class ChatMessage {

	private int direction;
	private SpannableString content;
	private String avatar;
	/**
	 * The time is kept as a string, not a number, so callers convert it themselves before
	 * formatting.
	 */
	private String time;
	private String picture;

	public ChatMessage(int direction, SpannableString content, String avatar,
			String time, String picture) {
		this.direction = direction;
		this.content = content;
		this.avatar = avatar;
		this.time = time;
		this.picture = picture;
	}

	public int getDirection() {
		return direction;
	}

	public SpannableString getContent() {
		return content;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getTime() {
		return time;
	}

	public String getPicture() {
		return picture;
	}
}
