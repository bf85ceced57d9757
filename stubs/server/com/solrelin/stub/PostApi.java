/*
 * Part of the stand-in backend (see StubServer): the paths of the posts ("微语"): the feed
 * and a member's own posts (/v), writing (/v/send.api), likes and dislikes (/v/digo.api), comments
 * (/v/getreply.api, /v/reply.api) and deleting (/v/delete.api). Posts are kept newest first.
 */
package com.solrelin.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class PostApi {

	/** Posts, newest first: {id, uid, content, addtime, vfrom, photo ("" = none), address, jin, wei, digos (uids), shit, replies}. */
	static final List<JSONObject> posts = new ArrayList<JSONObject>();

	static void register() {
		StubServer.register("/v", req -> {
			JSONObject me = req.member;
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject p : posts) {
				JSONObject author = Store.member(p.getString("uid"));
				if (req.get("uid") != null) {
					if (p.getString("uid").equals(req.get("uid"))) {
						found.add(item(p));
					}
					continue;
				}
				String place = req.get("city", "all");
				if (("photo".equals(req.get("a")) && p.getString("photo").isEmpty())
						|| (req.get("sex") != null && !req.get("sex").equals(author.optString("sex")))
						|| (!place.equals("all") && !author.optString("province").equals(me.optString("province")))
						|| (place.equals("city") && !author.optString("city").equals(me.optString("city")))) {
					continue;
				}
				found.add(item(p));
			}
			return page(found, req);
		});
		StubServer.register("/v/send.api", req -> {
			String content = req.get("content", "").trim();
			if (content.isEmpty() || content.length() > 140) {
				return Store.fail("1", "发送内容须在1到140个字之间");
			}
			String photo = "";
			if (req.get("photoid") != null) {
				photo = photoUrl(req.get("photoid"));
				if (photo == null) {
					return Store.fail("2", "图片不存在");
				}
			}
			String vfrom = req.get("vfrom", "web");
			JSONObject p = new JSONObject().put("id", Store.nextId()).put("uid", req.member.getString("uid"))
					.put("content", content).put("addtime", Store.now())
					.put("vfrom", vfrom.equals("android") ? "Android客户端" : vfrom).put("photo", photo)
					.put("address", req.get("address", "")).put("jin", req.get("jin", "")).put("wei", req.get("wei", ""))
					.put("digos", new JSONArray()).put("shit", 0).put("replies", new JSONArray());
			posts.add(0, p);
			req.member.put("last_solrelin", content);
			return Store.ok("发送成功").put("id", p.getString("id"));
		});
		StubServer.register("/v/digo.api", req -> {
			JSONObject p = find(req.get("id"));
			if (p == null) {
				return Store.fail("1", "微语不存在");
			}
			if ("true".equals(req.get("shit"))) {
				p.put("shit", p.getInt("shit") + 1);
				return Store.ok("踩成功");
			}
			String uid = req.member.getString("uid");
			JSONArray digos = p.getJSONArray("digos");
			for (int i = 0; i < digos.length(); i++) {
				if (digos.getString(i).equals(uid)) {
					digos.remove(i);
					return Store.ok("已取消顶");
				}
			}
			digos.put(uid);
			event(p, uid, "digo", p.getString("content"));
			return Store.ok("顶成功");
		});
		StubServer.register("/v/getreply.api", req -> {
			JSONObject p = find(req.get("id"));
			if (p == null) {
				return Store.fail("1", "微语不存在");
			}
			JSONArray replies = p.getJSONArray("replies");
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (int i = replies.length() - 1; i >= 0; i--) {
				JSONObject r = replies.getJSONObject(i);
				found.add(new JSONObject().put("uid", r.getString("uid")).put("content", r.getString("content"))
						.put("addtime_text", time(r.getLong("addtime")))
						.put("uinfo", uinfo(r.getString("uid")).put("status", 1)));
			}
			JSONObject answer = page(found, req);
			return found.isEmpty() ? answer.put("data", JSONObject.NULL) : answer;
		});
		StubServer.register("/v/reply.api", req -> {
			String content = req.get("replaycontent", "").trim();
			boolean rereply = "yes".equals(req.get("rereply"));
			JSONObject p = find(rereply ? req.get("rid") : req.get("id"));
			if (p == null || content.isEmpty()) {
				return Store.fail("1", "评论失败");
			}
			if (rereply) {
				JSONObject to = Store.member(req.get("id"));
				if (to == null) {
					return Store.fail("2", "回复的会员不存在");
				}
				content = "回复<b>@" + to.optString("nickname") + "</b>：" + content;
			}
			String uid = req.member.getString("uid");
			p.getJSONArray("replies").put(new JSONObject().put("uid", uid).put("content", content).put("addtime", Store.now()));
			event(p, uid, "reply", content);
			return Store.ok("评论成功");
		});
		StubServer.register("/v/delete.api", req -> {
			JSONObject p = find(req.get("id"));
			if (p == null || !p.getString("uid").equals(req.member.getString("uid"))) {
				return Store.fail("1", "只能删除自己的微语");
			}
			posts.remove(p);
			String last = "";
			for (JSONObject q : posts) {
				if (q.getString("uid").equals(p.getString("uid"))) {
					last = q.getString("content");
					break;
				}
			}
			req.member.put("last_solrelin", last);
			return Store.ok("删除成功");
		});
	}

	static JSONObject find(String id) throws JSONException {
		for (JSONObject p : posts) {
			if (p.getString("id").equals(id)) {
				return p;
			}
		}
		return null;
	}

	/** The URL of a picture uploaded at /uc/uploadphoto.api (its photoid is the file's name), null if none. */
	static String photoUrl(String photoid) throws java.io.IOException {
		String path = "/files/" + photoid + ".jpg";
		return Store.file(path) != null ? Store.IMG_HOST + path : null;
	}

	/** A reply or like on someone else's post goes to the post owner's feed. */
	static void event(JSONObject p, String fromuid, String type, String content) throws JSONException {
		if (!p.getString("uid").equals(fromuid)) {
			Store.feed.add(new JSONObject().put("uid", p.getString("uid")).put("fromuid", fromuid).put("type", type)
					.put("vid", p.getString("id")).put("content", content).put("addtime", Store.now()));
		}
	}

	static JSONObject uinfo(String uid) throws JSONException {
		JSONObject m = Store.member(uid);
		return new JSONObject().put("uid", uid).put("niname", m.optString("nickname"))
				.put("photo", m.optString("photo", Store.NOLOGO));
	}

	static String time(long addtime) {
		return new SimpleDateFormat("MM-dd HH:mm").format(new Date(addtime * 1000));
	}

	/** A post as the app reads it. */
	static JSONObject item(JSONObject p) throws JSONException {
		JSONObject it = new JSONObject().put("id", p.getString("id")).put("uid", p.getString("uid"))
				.put("uinfo", uinfo(p.getString("uid"))).put("content", p.getString("content"))
				.put("addtime_text", time(p.getLong("addtime"))).put("vfrom", new JSONObject().put("name", p.getString("vfrom")))
				.put("comentcount", p.getJSONArray("replies").length()).put("digo", p.getJSONArray("digos").length())
				.put("shit", p.getInt("shit")).put("address", p.getString("address"))
				.put("vtype", p.getString("photo").isEmpty() ? "text" : "textpic");
		if (!p.getString("photo").isEmpty()) {
			it.put("photolist", new JSONArray().put(new JSONObject().put("icon", p.getString("photo"))));
		}
		return it;
	}

	/** One page of the list (pagesize, page from the call) with its pager. */
	static JSONObject page(List<JSONObject> all, StubServer.Req req) throws JSONException {
		int size = Integer.parseInt(req.get("pagesize", "10"));
		int page = Math.max(1, Integer.parseInt(req.get("page", "1")));
		JSONArray data = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
			data.put(all.get(i));
		}
		JSONObject pager = new JSONObject().put("thispage", page).put("count", all.size())
				.put("pagecount", (all.size() + size - 1) / size);
		return Store.ok("").put("data", data).put("pager", pager);
	}
}
