/*
 * Part of the stand-in backend (see StubServer): the search paths. /usersearch finds members
 * by the search settings the app sends (sex, province, city ("" = any), age and height ranges,
 * income and degree at least the value given, 0 = any) in one of four orders: default (members
 * with an avatar first, then the most recently active), nearby (jin/wei given: members with a
 * stored position, nearest first, with their distance in metres), order=viewcount (most viewed
 * first) and order=regtime (newest first); or, with gotouid, looks one member up by id.
 * /uc/updatelocation.api stores the calling member's position as jin, wei.
 */
package com.solrelin.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SearchApi {

	static void register() {
		StubServer.register("/usersearch", req -> {
			req.member.put("acctime", Store.now());
			if (req.get("gotouid") != null) {
				return Store.member(req.get("gotouid")) == null ? Store.fail("1", "没有找到该用户，请检查对爱ID")
						: Store.ok("找到该用户");
			}
			boolean nearby = req.get("jin") != null && req.get("wei") != null;
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject m : Store.allMembers()) {
				if (m != req.member && matches(m, req) && (!nearby || m.has("jin"))) {
					found.add(m);
				}
			}
			// newest members first where the order ties
			Collections.reverse(found);
			String order = nearby ? "distance" : req.get("order", "");
			Comparator<JSONObject> by;
			if (order.equals("distance")) {
				double jin = Double.parseDouble(req.get("jin")), wei = Double.parseDouble(req.get("wei"));
				by = Comparator.comparingInt(m -> distance(jin, wei, m));
			} else if (order.equals("viewcount")) {
				by = Comparator.comparingInt(m -> -m.optInt("viewcount"));
			} else if (order.equals("regtime")) {
				by = Comparator.comparingLong(m -> -m.optLong("regtime"));
			} else {
				by = Comparator.comparing((JSONObject m) -> "1".equals(req.get("photo")) && !hasAvatar(m))
						.thenComparingLong(m -> -acctime(m));
			}
			found.sort(by);
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (JSONObject m : found) {
				items.add(item(m, nearby ? distance(Double.parseDouble(req.get("jin")), Double.parseDouble(req.get("wei")), m) : 0));
			}
			JSONObject answer = PostApi.page(items, req);
			return items.isEmpty() ? answer.put("data", JSONObject.NULL) : answer;
		});
		StubServer.register("/uc/updatelocation.api", req -> {
			try {
				req.member.put("jin", Double.parseDouble(req.get("jin", ""))).put("wei", Double.parseDouble(req.get("wei", "")));
			} catch (NumberFormatException e) {
				return Store.fail("1", "位置无效");
			}
			return Store.ok("位置已更新");
		});
	}

	/** The search settings sent: every one given must hold. */
	static boolean matches(JSONObject m, StubServer.Req req) {
		int age = age(m), height = m.optInt("height");
		return (req.get("sex", "").isEmpty() || req.get("sex").equals(m.optString("sex")))
				&& (req.get("province", "").isEmpty() || req.get("province").equals(m.optString("province")))
				&& (req.get("city", "").isEmpty() || req.get("city").equals(m.optString("city")))
				&& age >= num(req, "minage", 0) && age <= num(req, "maxage", Integer.MAX_VALUE)
				&& height >= num(req, "minheight", 0) && height <= num(req, "maxheight", Integer.MAX_VALUE)
				&& m.optInt("income") >= num(req, "income", 0) && m.optInt("degree") >= num(req, "degree", 0);
	}

	private static int num(StubServer.Req req, String key, int fallback) {
		try {
			return Integer.parseInt(req.get(key, ""));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	static int age(JSONObject m) {
		LocalDate now = LocalDate.now();
		int age = now.getYear() - m.optInt("year", now.getYear());
		int month = m.optInt("month", 1), day = m.optInt("day", 1);
		return now.getMonthValue() < month || (now.getMonthValue() == month && now.getDayOfMonth() < day) ? age - 1 : age;
	}

	static boolean hasAvatar(JSONObject m) {
		String photo = m.optString("photo", Store.NOLOGO);
		return !photo.isEmpty() && !photo.equals(Store.NOLOGO);
	}

	/** Last time the member searched, else when they registered. */
	static long acctime(JSONObject m) {
		return m.optLong("acctime", m.optLong("regtime"));
	}

	/** Great-circle distance in metres from the given position to the member's. */
	static int distance(double jin, double wei, JSONObject m) {
		double lat1 = Math.toRadians(wei), lat2 = Math.toRadians(m.optDouble("wei"));
		double dlat = lat2 - lat1, dlon = Math.toRadians(m.optDouble("jin") - jin);
		double a = Math.sin(dlat / 2) * Math.sin(dlat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dlon / 2) * Math.sin(dlon / 2);
		return (int) Math.round(6371000 * 2 * Math.asin(Math.min(1, Math.sqrt(a))));
	}

	static String ago(long time) {
		long s = Math.max(0, Store.now() - time);
		return s < 60 ? "刚刚" : s < 3600 ? s / 60 + "分钟前" : s < 86400 ? s / 3600 + "小时前" : s / 86400 + "天前";
	}

	/** A member as a search result. */
	static JSONObject item(JSONObject m, int distance) throws JSONException {
		return new JSONObject().put("_id", m.optString("uid")).put("photo", m.optString("photo", Store.NOLOGO))
				.put("niname", m.optString("nickname")).put("age", age(m)).put("height", m.optString("height"))
				.put("last_solrelin", m.optString("last_solrelin")).put("photocount", m.has("photos") ? m.getJSONArray("photos").length() : 0)
				.put("acctime_text", ago(acctime(m))).put("distance", distance);
	}
}
