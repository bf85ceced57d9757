/*
 * Part of the stand-in backend (see StubServer): the paths of registering (/reg, over
 * https) and logging in (/login).
 */
package com.solrelin.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

class AccountApi {

	/** The /reg fields kept as sent (confirmpass is not kept). */
	static final String[] FIELDS = { "username", "password", "sex", "year", "month", "day", "height", "degree",
			"income", "province", "city", "area", "marriage", "nickname", "contact_type", "contact" };

	static void register() {
		StubServer.registerOpen("/reg", req -> {
			if (byUsername(req.get("username")) != null) {
				return Store.fail("1", "该邮箱已被注册");
			}
			JSONObject m = new JSONObject();
			for (String field : FIELDS) {
				m.put(field, req.get(field, ""));
			}
			String uid = Store.nextId();
			m.put("uid", uid).put("accesskey", "").put("regtime", Store.now())
					.put("photo", Store.NOLOGO).put("photos", new JSONArray()).put("digocount", 0);
			Store.members.put(uid, m);
			return Store.ok("注册成功，请登录");
		});

		StubServer.registerOpen("/login", req -> {
			JSONObject m = byUsername(req.get("username"));
			if (m == null) {
				return Store.fail("1", "该邮箱尚未注册");
			}
			if (!m.getString("password").equals(req.get("password"))) {
				return Store.fail("2", "密码错误");
			}
			m.put("accesskey", UUID.randomUUID().toString().replace("-", ""));
			JSONArray photos = m.optJSONArray("photos");
			JSONObject searchindex = new JSONObject().put("province", m.getString("province"))
					.put("city", m.getString("city")).put("photo", m.getString("photo"))
					.put("photocount", photos == null ? 0 : photos.length());
			JSONObject data = new JSONObject().put("uid", m.getString("uid")).put("accesskey", m.getString("accesskey"))
					.put("sex", m.getString("sex")).put("photo", m.getString("photo")).put("searchindex", searchindex);
			return Store.ok("登录成功").put("data", data);
		});
	}

	static JSONObject byUsername(String username) {
		for (JSONObject m : Store.members.values()) {
			if (m.optString("username").equals(username)) {
				return m;
			}
		}
		return null;
	}
}
