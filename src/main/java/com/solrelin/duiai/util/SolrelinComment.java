/*
 * Holds one comment for display: avatar URL, name, styled content, time text, user id and a status
 * number.
 */
package com.solrelin.duiai.util;

import android.text.SpannableString;

public class SolrelinComment {

	private String avatar;
	private String name;
	/**
	 * Kept as SpannableString so that any spans set on the text reach the TextView that shows it.
	 */
	private SpannableString content;
	private String addtime;
	private String uid;
	private int status;

	public SolrelinComment(String avatar, String name, SpannableString content,
			String addtime, String uid, int status) {
		this.avatar = avatar;
		this.name = name;
		this.content = content;
		this.addtime = addtime;
		this.uid = uid;
		this.status = status;
	}
	
	public String getUid(){
		return this.uid;
	}

	public String getAvatar() {
		return this.avatar;
	}

	public String getName() {
		return this.name;
	}

	public SpannableString getContent() {
		return this.content;
	}

	public String getAddtime() {
		return this.addtime;
	}

	public int getStatus() {
		return this.status;
	}
}
