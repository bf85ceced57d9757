/*
 * Part of the stand-in backend (see StubServer): the members, keyed by uid, and the uploaded
 * pictures, served back as http://img.service.example/files/<n>.jpg (and <n>.jpg.thumb.jpg).
 * All calls run on the server's one dispatcher thread.
 */
package com.solrelin.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Store {

	public static final String IMG_HOST = "http://img.service.example";
	public static final String NOLOGO = IMG_HOST + "/sys/nologo.jpg";

	/** uid -> member: every field given at /reg, plus what later calls store under other keys. */
	public static final Map<String, JSONObject> members = new LinkedHashMap<String, JSONObject>();
	private static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** Feed events on members' posts: {uid (post owner), fromuid, type ("reply"/"digo"), vid, content, addtime}. */
	public static final List<JSONObject> feed = new ArrayList<JSONObject>();
	private static int nextId = 1000;
	/** Test hook: uid -> how many times /common/sysnotice.api was asked for that member. */
	public static final Map<String, Integer> polls = new java.util.concurrent.ConcurrentHashMap<String, Integer>();

	public static synchronized String nextId() {
		return String.valueOf(++nextId);
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public static JSONObject member(String uid) {
		return uid == null ? null : members.get(uid);
	}

	public static JSONObject byAccesskey(String accesskey) {
		if (accesskey == null || accesskey.isEmpty()) {
			return null;
		}
		for (JSONObject m : members.values()) {
			if (accesskey.equals(m.optString("accesskey"))) {
				return m;
			}
		}
		return null;
	}

	public static List<JSONObject> allMembers() {
		return new ArrayList<JSONObject>(members.values());
	}

	/** Stores a picture and answers its URL. */
	public static String saveFile(byte[] data) {
		String name = "/files/" + nextId() + ".jpg";
		files.put(name, data);
		return IMG_HOST + name;
	}

	static byte[] file(String path) throws IOException {
		if (path.endsWith(".thumb.jpg")) {
			path = path.substring(0, path.length() - ".thumb.jpg".length());
		}
		if (path.equals("/sys/nologo.jpg") && !files.containsKey(path)) {
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(200, 200, 200));
			g.fillRect(0, 0, 64, 64);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			files.put(path, out.toByteArray());
		}
		return files.get(path);
	}

	public static JSONObject ok(String message) throws JSONException {
		return new JSONObject().put("error", "0").put("message", message);
	}

	public static JSONObject fail(String code, String message) {
		try {
			return new JSONObject().put("error", code).put("message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
