/*
 * Holds one notice row's avatar, title and add time strings, set once in the constructor and read
 * through getters.
 */
package com.solrelin.duiai.util;

/**
 * 系统通知列表的一行：头像、标题和时间。
 */
public class NoticeList {

	private String avatar;
	private String title;
	private String addtime;

	public NoticeList(String avatar, String title, String addtime) {
		this.avatar = avatar;
		this.title = title;
		this.addtime = addtime;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getTitle() {
		return title;
	}

	public String getAddtime() {
		return addtime;
	}
}
