/*
 * Part of the stand-in backend (see StubServer): the paths of a member's profile (/user),
 * uploaded pictures (member.photo = avatar URL, member.photos = album [{pid,url}]), and "顶" on a
 * member (member.digousers = uids newest last, member.digocount).
 */
package com.solrelin.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


class ProfileApi {

	static void register() {
		StubServer.register("/user", ProfileApi::user);
		StubServer.register("/uc/uploadphoto.api", req -> {
			byte[] data = req.files.get("Filedata");
			if (data == null || data.length == 0) {
				return Store.fail("1", "请选择图片");
			}
			String url = Store.saveFile(data);
			String id = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
			String type = req.get("phototype", "");
			if (type.equals("userface")) {
				req.member.put("photo", url);
			} else if (type.equals("userphoto")) {
				photos(req.member).put(new JSONObject().put("pid", id).put("url", url));
			}
			return Store.ok("上传成功").put("data", new JSONArray().put(url)).put("photoid", id)
					.put("photoinfo", new JSONObject().put("url", url));
		});
		StubServer.register("/common/delphoto.api", req -> {
			JSONArray photos = photos(req.member);
			for (int i = 0; i < photos.length(); i++) {
				if (photos.getJSONObject(i).getString("pid").equals(req.get("id"))) {
					photos.remove(i);
					return Store.ok("删除成功");
				}
			}
			return Store.fail("1", "照片不存在");
		});
		StubServer.register("/common/digouser.api", req -> {
			JSONObject to = Store.member(req.get("uid"));
			String me = req.member.getString("uid");
			if (to == null) {
				return Store.fail("1", "会员不存在");
			}
			if (me.equals(req.get("uid"))) {
				return Store.fail("2", "不能顶自己");
			}
			JSONArray digos = digousers(to);
			for (int i = 0; i < digos.length(); i++) {
				if (digos.getString(i).equals(me)) {
					return Store.fail("3", "你已经顶过TA了");
				}
			}
			digos.put(me);
			to.put("digocount", digos.length());
			return Store.ok("顶成功");
		});
		StubServer.register("/common/getdigouser.api", req -> {
			JSONArray digos = digousers(req.member);
			JSONArray data = new JSONArray();
			for (int i = digos.length() - 1; i >= 0; i--) {
				String uid = digos.getString(i);
				data.put(new JSONObject().put("uid", uid).put("uinfo", PostApi.uinfo(uid)));
			}
			return Store.ok("").put("data", data);
		});
	}

	static JSONArray photos(JSONObject m) throws JSONException {
		if (!m.has("photos")) {
			m.put("photos", new JSONArray());
		}
		return m.getJSONArray("photos");
	}

	static JSONArray digousers(JSONObject m) throws JSONException {
		if (!m.has("digousers")) {
			m.put("digousers", new JSONArray());
		}
		return m.getJSONArray("digousers");
	}

	/** The whole profile of member uid as the profile screen reads it; others viewing it count a view. */
	static JSONObject user(StubServer.Req req) throws JSONException {
		JSONObject m = Store.member(req.get("uid"));
		if (m == null) {
			return Store.fail("1", "会员不存在");
		}
		if (!m.getString("uid").equals(req.member.getString("uid"))) {
			m.put("viewcount", m.optInt("viewcount") + 1);
		}
		JSONObject info = texts(m, "nation", "bloodtype", "house", "auto", "marriage", "children", "province", "city",
				"area", "income", "degree", "industry");
		info.put("niname", m.optString("nickname")).put("sex", m.optString("sex")).put("age", SearchApi.age(m))
				.put("photo", m.optString("photo", Store.NOLOGO));
		JSONArray photoja = new JSONArray();
		JSONArray photos = photos(m);
		for (int i = 0; i < photos.length(); i++) {
			JSONObject p = photos.getJSONObject(i);
			photoja.put(new JSONObject().put("icon", p.getString("url") + ".thumb.jpg").put("pid", p.getString("pid")));
		}
		JSONObject index = new JSONObject().put("uid", m.getString("uid")).put("weibolist", m.optString("weibolist"))
				.put("position", new JSONArray().put(m.optDouble("jin", 0)).put(m.optDouble("wei", 0)))
				.put("height", m.optString("height")).put("devicename", m.optString("devicename"))
				.put("digocount", m.optInt("digocount")).put("province", code(m, "province"))
				.put("city", code(m, "city")).put("photo", m.optString("photo", Store.NOLOGO))
				.put("photocount", photos.length()).put("viewcount", m.optInt("viewcount"));
		JSONObject data = new JSONObject().put("user_info", info).put("searchindex", index)
				.put("user_body", texts(m, "weight").put("best_part", Labels.text("best_par", m.optString("best_par"))))
				.put("user_work", texts(m, "rank_condition", "company", "company_name", "university", "speciality"))
				.put("user_life", texts(m, "home_location", "home_sublocation", "love_location", "love_sublocation",
						"belief", "smoke_type", "drink_type", "live_cust", "child_want", "parent_together", "paihang",
						"most_cost"))
				.put("marray_req", marrayReq(m)).put("photo", photoja);
		return Store.ok("").put("data", data);
	}

	/** The display texts of a member's fields ("" where unset). */
	static JSONObject texts(JSONObject m, String... keys) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : keys) {
			o.put(k, Labels.text(k, m.optString(k)));
		}
		return o;
	}

	static String code(JSONObject m, String key) {
		String c = m.optString(key);
		return c.matches("[0-9]+") ? c : "0";
	}

	/** The partner requirements as texts; unset parts read 不限. */
	static JSONObject marrayReq(JSONObject m) throws JSONException {
		JSONObject r = m.optJSONObject("marray_req");
		if (r == null) {
			r = new JSONObject();
		}
		JSONObject o = new JSONObject().put("sex", Labels.text("sex", m.optString("sex").equals("m") ? "w" : "m"))
				.put("age", range(r, "minage", "maxage")).put("height", range(r, "minheight", "maxheight"))
				.put("province", Labels.text("province", r.optString("province")))
				.put("city", Labels.text("city", r.optString("city")));
		if (o.getString("province").isEmpty()) {
			o.put("province", "不限");
		}
		for (String k : new String[] { "degree", "income", "house", "auto" }) {
			String v = r.isNull(k) ? "0" : r.get(k).toString();
			o.put(k, Labels.text(k, v));
		}
		return o;
	}

	static String range(JSONObject r, String min, String max) {
		if (r.isNull(min) && r.isNull(max)) {
			return "不限";
		}
		return (r.isNull(min) ? "不限" : Labels.text(min, r.opt(min).toString())) + "~"
				+ (r.isNull(max) ? "不限" : Labels.text(max, r.opt(max).toString()));
	}
}
