/*
 * Holds one top_item cell's data as strings: image URL, the number text that TopGridAdapter shows,
 * and a user id.
 */
package com.solrelin.duiai.util;

public class TopResult {

	private String imageUrl;
	private String num;
	private String uid;

	public TopResult(String imageUrl, String num, String uid) {
		this.imageUrl = imageUrl;
		this.num = num;
		this.uid = uid;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public String getNum() {
		return this.num;
	}

	public String getUid() {
		return this.uid;
	}

}
