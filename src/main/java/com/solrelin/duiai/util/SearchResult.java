/*
 * Holds one search hit as display-ready strings plus a distance and a nearby flag, read by the
 * search adapters.
 */
package com.solrelin.duiai.util;

public class SearchResult {

	private String imageUrl;
	private String uid;
	private String name;
	private String age;
	private String height;
	private String photocount;
	private String lastweiyu;
	private String acctime;
	/**
	 * Metres. SearchListAdapter uses it only when isNearby is true.
	 */
	private int distance;
	private boolean isNearby;
	

	/**
	 * The argument order differs from the field order: uid comes fifth, after height, and
	 * lastweiyu precedes photocount, so callers must match it.
	 */
	public SearchResult(String imageUrl, String name, String age, String height, String uid,
			String lastweiyu, String photocount, String acctime,int distance,boolean isNearby) {
		this.imageUrl = imageUrl;
		this.name = name;
		this.age = age;
		this.height = height;
		this.uid = uid;
		this.lastweiyu = lastweiyu;
		this.photocount = photocount;
		this.acctime = acctime;
		this.distance = distance;
		this.isNearby = isNearby;
	}

	public String getImageUrl() {
		return this.imageUrl;
	}

	public String getName() {
		return this.name;
	}

	public String getAge() {
		return this.age;
	}

	public String getHeight() {
		return this.height;
	}

	public String getUid() {
		return this.uid;
	}
	public String getLastweiyu() {
		return this.lastweiyu;
	}
	public String getPhotocount() {
		return this.photocount;
	}
	public String getAcctime() {
		return this.acctime;
	}
	public int getDistance() {
		return this.distance;
	}
	public boolean isNearby() {
		return this.isNearby;
	}

}
