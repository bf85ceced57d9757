/*
 * Part of the stand-in backend (see StubServer): the blacklist paths. No call in the app adds to
 * a blacklist, so blacklists come from a data file (stubs/data/blacklist.json, or the file named by
 * the system property duiai.stub.blacklist): {owner's username: [blacklisted usernames]}. A
 * member's list is read from it on first use and then kept (uids) under the member's "blacklist".
 */
package com.solrelin.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

class SettingApi {

	static void register() {
		// 免打扰：每天可被查看几次(1..10)，哪一天可被查看(-1 每天，1..7 周一至周日)
		StubServer.register("/uc/protect.api", req -> {
			JSONObject m = req.member;
			if ("true".equals(req.get("submitupdate"))) {
				int contact = Integer.parseInt(req.get("setcontact", "0"));
				int week = Integer.parseInt(req.get("settheweek", "0"));
				if (contact < 1 || contact > 10 || week == 0 || week < -1 || week > 7) {
					return Store.fail("1", "设置不正确");
				}
				m.put("setcontact", contact).put("settheweek", week);
			}
			JSONObject data = new JSONObject().put("setcontact", m.optInt("setcontact", 10))
					.put("settheweek", m.optInt("settheweek", -1));
			return Store.ok("").put("data", data);
		});
		StubServer.register("/uc/black.api", req -> {
			JSONArray data = new JSONArray();
			JSONArray black = blacklist(req.member);
			for (int i = 0; i < black.length(); i++) {
				JSONObject b = Store.member(black.getString(i));
				data.put(new JSONObject().put("uid", b.getString("uid"))
						.put("photo", b.optString("photo", Store.NOLOGO)).put("nickname", b.optString("nickname")));
			}
			return Store.ok("").put("data", data);
		});
		StubServer.register("/common/delblack.api", req -> {
			JSONArray black = blacklist(req.member);
			for (int i = 0; i < black.length(); i++) {
				if (black.getString(i).equals(req.get("uid"))) {
					black.remove(i);
					return Store.ok("删除成功");
				}
			}
			return Store.fail("1", "不在黑名单中");
		});
	}

	/** The member's blacklist (uids), read from the data file on first use. */
	static JSONArray blacklist(JSONObject m) throws Exception {
		if (!m.has("blacklist")) {
			String path = System.getProperty("duiai.stub.blacklist", "stubs/data/blacklist.json");
			JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
			JSONArray names = file.optJSONArray(m.optString("username"));
			JSONArray uids = new JSONArray();
			for (int i = 0; names != null && i < names.length(); i++) {
				for (JSONObject other : Store.allMembers()) {
					if (names.getString(i).equals(other.optString("username"))) {
						uids.put(other.getString("uid"));
					}
				}
			}
			m.put("blacklist", uids);
		}
		return m.getJSONArray("blacklist");
	}
}
