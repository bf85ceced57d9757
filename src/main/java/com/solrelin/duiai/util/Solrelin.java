/*
 * Wraps one JSONObject of attributes and hands back the same reference.
 */
package com.solrelin.duiai.util;

import org.json.JSONObject;

public class Solrelin {

	private JSONObject attr;

	public Solrelin(JSONObject attr) {
		this.attr = attr;
	}

	public JSONObject getAttr() {
		return this.attr;
	}

}
