/*
 * Part of the stand-in backend (see StubServer): the message paths. Private messages between
 * members, the operator's system notices (read from a data file, stubs/data/notices.json, or the
 * file the system property duiai.notices names) and each member's feed of replies and digos on
 * their posts (Store.feed, filled by PostApi).
 */
package com.solrelin.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MessageApi {

	/** Every message: {msgtoken, senduid, touid, content (a location's address), addtime, photomaxurl ("" but for pictures)}, oldest first. */
	static final List<JSONObject> messages = new ArrayList<JSONObject>();
	/** "lowUid,highUid" -> the conversation's msgtoken. */
	static final Map<String, String> tokens = new HashMap<String, String>();
	/** uid -> tids of the notices the member has read. */
	static final Map<String, Set<String>> read = new HashMap<String, Set<String>>();

	static void register() {
		StubServer.register("/common/sysnotice.api", req -> {
			String uid = req.member.getString("uid");
			Store.polls.merge(uid, 1, Integer::sum);
			long since = time(req.get("accesstime"));
			int feedCount = 0;
			for (JSONObject e : feedOf(uid)) {
				if (e.getLong("addtime") > since) {
					feedCount++;
				}
			}
			int unread = 0;
			for (JSONObject n : notices()) {
				if (!readBy(uid).contains(n.getString("tid"))) {
					unread++;
				}
			}
			JSONArray list = new JSONArray();
			for (JSONObject m : messages) {
				if (m.getString("touid").equals(uid) && m.getLong("addtime") > since) {
					list.put(new JSONObject().put("addtime", m.getString("addtime")).put("msgtoken", m.getString("msgtoken"))
							.put("content", m.getString("content")).put("senduid", m.getString("senduid"))
							.put("uinfo", PostApi.uinfo(m.getString("senduid"))));
				}
			}
			JSONObject data = new JSONObject().put("feed", new JSONObject().put("icount", feedCount))
					.put("sysnotice", new JSONObject().put("icount", unread))
					.put("usermessage", new JSONObject().put("icount", list.length()).put("list", list));
			return Store.ok("ok").put("data", data);
		});
		// one conversation's messages since accesstime, newest first
		StubServer.register("/uc/message.api", req -> {
			String uid = req.member.getString("uid");
			long since = time(req.get("accesstime"));
			JSONArray data = new JSONArray();
			for (int i = messages.size() - 1; i >= 0; i--) {
				JSONObject m = messages.get(i);
				if (m.getString("msgtoken").equals(req.get("msgtoken")) && m.getLong("addtime") > since
						&& (m.getString("senduid").equals(uid) || m.getString("touid").equals(uid))) {
					data.put(new JSONObject().put("msgtoken", m.getString("msgtoken")).put("senduid", m.getString("senduid"))
							.put("addtime", m.getString("addtime")).put("content", m.getString("content"))
							.put("uinfo", PostApi.uinfo(m.getString("senduid")))
							.put("configdata", new JSONObject().put("photomaxurl", m.getString("photomaxurl"))));
				}
			}
			return Store.ok("ok").put("data", data);
		});
		StubServer.register("/uc/replymessage.api", req -> {
			String uid = req.member.getString("uid");
			String to = req.get("uid");
			String content = req.get("replycontent", "").trim();
			if (Store.member(to) == null || to.equals(uid)) {
				return Store.fail("1", "该用户不存在");
			}
			if (content.isEmpty()) {
				return Store.fail("2", "请输入内容");
			}
			String pair = uid.compareTo(to) < 0 ? uid + "," + to : to + "," + uid;
			String token = tokens.computeIfAbsent(pair, k -> "mt" + Store.nextId());
			// the app keeps received messages keyed by addtime, so no two messages share one
			long addtime = Store.now();
			if (!messages.isEmpty()) {
				addtime = Math.max(addtime, messages.get(messages.size() - 1).getLong("addtime") + 1);
			}
			messages.add(new JSONObject().put("msgtoken", token).put("senduid", uid).put("touid", to).put("content", content)
					.put("addtime", String.valueOf(addtime)).put("photomaxurl", req.get("photomaxurl", "")));
			return Store.ok("发送成功").put("jsondata", new JSONObject().put("msgtoken", token));
		});
		StubServer.register("/common/getnotice.api", req -> {
			JSONArray data = new JSONArray();
			List<JSONObject> notices = notices();
			for (int i = notices.size() - 1; i >= 0; i--) {
				data.put(notices.get(i));
			}
			return Store.ok("ok").put("data", data);
		});
		StubServer.register("/common/readnotice.api", req -> {
			for (JSONObject n : notices()) {
				if (n.getString("tid").equals(req.get("tid"))) {
					readBy(req.member.getString("uid")).add(n.getString("tid"));
					return Store.ok("ok");
				}
			}
			return Store.fail("1", "通知不存在");
		});
		// replies and digos on the member's posts, newest first, each with its post as /v lists it
		StubServer.register("/common/getfeed.api", req -> {
			JSONArray data = new JSONArray();
			List<JSONObject> feed = feedOf(req.member.getString("uid"));
			for (int i = feed.size() - 1; i >= 0; i--) {
				JSONObject e = feed.get(i);
				JSONObject post = post(req, e.getString("vid"));
				if (post == null) {
					continue;
				}
				String content = e.optString("content");
				data.put(new JSONObject().put("type", e.getString("type")).put("uid", e.getString("fromuid"))
						.put("uinfo", PostApi.uinfo(e.getString("fromuid"))).put("addtime", e.getString("addtime"))
						.put("content", content.isEmpty() ? post.getString("content") : content).put("wjo", post));
			}
			return Store.ok("ok").put("data", data);
		});
	}

	/** Epoch seconds sent as text; "null" (no time stored yet) counts from the start. */
	static long time(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Events on uid's posts, oldest first. */
	static List<JSONObject> feedOf(String uid) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject e : Store.feed) {
			if (e.getString("uid").equals(uid)) {
				list.add(e);
			}
		}
		return list;
	}

	/** The caller's post vid as /v lists it under the member's own posts, or null once it is gone. */
	static JSONObject post(StubServer.Req req, String vid) throws Exception {
		StubServer.Req v = new StubServer.Req();
		v.path = "/v";
		v.member = req.member;
		v.params.put("uid", req.member.getString("uid"));
		v.params.put("pagesize", "100000");
		JSONArray data = StubServer.endpoints.get("/v").handle(v).getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			if (data.getJSONObject(i).getString("id").equals(vid)) {
				return data.getJSONObject(i);
			}
		}
		return null;
	}

	/** The operator's notices: a JSON array of {tid, title, content, addtime, photo (optional), suid (optional)}. */
	static List<JSONObject> notices() throws Exception {
		String path = System.getProperty("duiai.notices", "stubs/data/notices.json");
		JSONArray file = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < file.length(); i++) {
			JSONObject n = file.getJSONObject(i);
			list.add(new JSONObject().put("tid", n.getString("tid")).put("title", n.getString("title"))
					.put("content", n.getString("content")).put("addtime", n.getString("addtime"))
					.put("photo", n.optString("photo", Store.NOLOGO)).put("suid", n.optString("suid")));
		}
		return list;
	}

	static Set<String> readBy(String uid) {
		return read.computeIfAbsent(uid, k -> new HashSet<String>());
	}
}
