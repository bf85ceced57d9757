/*
 * Holds the values for one row of a message list. The constructor sets every field and the class
 * offers only getters. content is a SpannableString, so styled spans built before construction
 * reach the view unchanged. uinfojo keeps the reference it was given, so later changes to that
 * JSON object show through getUinfojo.
 */
package com.solrelin.duiai.util;

import android.text.SpannableString;

import org.json.JSONObject;

public class MessageView {

	private String avatar;
	private String title;
	private SpannableString content;
	private String type;
	private String uid;
	private String msgtoken;
	private String tid;
	private String addtime;
	/**
	 * The count is kept as a String, exactly as the caller passed it.
	 */
	private String icount;//消息条数
	private JSONObject uinfojo;

	public MessageView(String avatar, String title, SpannableString content,
			String type, String uid, String msgtoken, String tid,
			String addtime, String icount, JSONObject uinfojo) {
		this.avatar = avatar;
		this.title = title;
		this.content = content;
		this.type = type;
		this.uid = uid;
		this.msgtoken = msgtoken;
		this.tid = tid;
		this.addtime = addtime;
		this.icount = icount;
		this.uinfojo = uinfojo;
	}

	public JSONObject getUinfojo() {
		return uinfojo;
	}

	public String getIcount() {
		return icount;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getTitle() {
		return title;
	}

	public SpannableString getContent() {
		return content;
	}

	public String getType() {
		return type;
	}

	public String getUid() {
		return uid;
	}

	public String getMsgtoken() {
		return msgtoken;
	}

	public String getTid() {
		return tid;
	}

	public String getAddtime() {
		return addtime;
	}

}
