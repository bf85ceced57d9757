/*
 * Part of the stand-in backend (see StubServer): the paths of a member editing their
 * own details, partner requirements (member.marray_req) and QQ contact (member.contact, maxview).
 */
package com.solrelin.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

class EditApi {

	/** The /uc/userinfo.api fields stored top-level under their own key. */
	static final String[] FIELDS = { "height", "income", "weight", "degree", "industry", "rank_condition", "company",
			"company_name", "university", "speciality", "nation", "belief", "best_par", "bloodtype", "house", "auto",
			"marriage", "children", "smoke_type", "drink_type", "live_cust", "child_want", "parent_together",
			"paihang", "most_cost" };
	/** Its area fields and the member keys of their codes. */
	static final String[][] AREAS = { { "thecity", "province", "city", "area" },
			{ "home", "home_location", "home_sublocation" }, { "love", "love_location", "love_sublocation" } };
	static final String[] MARRAY = { "minage", "maxage", "minheight", "maxheight", "degree", "income", "house", "auto" };
	static final String[] MAXVIEWLIST = { "1", "3", "5", "10", "20" };
	/** Times a day others may see a member's QQ until the member sets it. */
	static final int MAXVIEW = 5;

	static void register() {
		StubServer.register("/uc/userinfo.api", EditApi::userinfo);
		StubServer.register("/uc/marrayreq.api", EditApi::marrayreq);
		StubServer.register("/uc/allcontact.api", EditApi::allcontact);
	}

	static JSONObject userinfo(StubServer.Req req) throws JSONException {
		JSONObject m = req.member;
		if ("true".equals(req.get("submitupdate"))) {
			for (String k : FIELDS) {
				store(m, k, req.get(k));
			}
			for (String[] a : AREAS) {
				for (int i = 1; i < a.length; i++) {
					store(m, a[i], req.get(a[i]));
				}
			}
			// an area kept from the city chosen before
			String area = value(m, "area");
			if (area != null && !Labels.parent(area).equals(value(m, "city"))) {
				m.put("area", "0");
			}
			return Store.ok("资料修改成功");
		}
		JSONObject isset = new JSONObject();
		JSONObject empty = new JSONObject();
		for (String k : FIELDS) {
			String val = value(m, k);
			JSONObject defdata = Labels.defdata(k);
			JSONObject f = new JSONObject().put("val", orNull(val))
					.put("valdata", orNull(val == null ? null : Labels.text(k, val)))
					.put("defdata", defdata == null ? JSONObject.NULL : defdata);
			(val == null ? empty : isset).put(k, f);
		}
		for (String[] a : AREAS) {
			String objval = "";
			for (int i = 1; i < a.length; i++) {
				String code = value(m, a[i]);
				objval += (i > 1 ? "," : "") + (code == null ? "0" : code);
			}
			(value(m, a[1]) == null ? empty : isset).put(a[0], new JSONObject().put("val", objval).put("objval", objval));
		}
		JSONObject data = new JSONObject().put("issetlist", isset).put("emptylist",
				empty.length() == 0 ? new JSONArray() : empty);
		return Store.ok("").put("data", data);
	}

	static JSONObject marrayreq(StubServer.Req req) throws JSONException {
		JSONObject r = req.member.optJSONObject("marray_req");
		if (r == null) {
			r = new JSONObject();
			req.member.put("marray_req", r);
		}
		if ("true".equals(req.get("submitupdate"))) {
			for (String k : MARRAY) {
				if (req.get(k) != null) {
					// labels such as "25岁" or "170cm" come back as sent; 不限 has no digits
					String digits = req.get(k).replaceAll("[^0-9]", "");
					r.put(k, digits.isEmpty() ? JSONObject.NULL : Integer.valueOf(digits));
				}
			}
			for (String k : new String[] { "province", "city" }) {
				String code = req.get(k, "0");
				r.put(k, code.isEmpty() || code.equals("null") ? "0" : code);
			}
			return Store.ok("资料修改成功");
		}
		JSONObject data = new JSONObject();
		for (String k : MARRAY) {
			Object val = r.has(k) ? r.get(k) : JSONObject.NULL;
			data.put(k, new JSONObject().put("val", val)
					.put("valtext", orNull(val == JSONObject.NULL ? null : Labels.text(k, val.toString())))
					.put("valdata", Labels.defdata(k)));
		}
		String objval = r.optString("province", "0") + "," + r.optString("city", "0");
		// a requirement held down to a district (the app saves none) answers its code as well
		objval += r.has("area") ? "," + r.getString("area") : "";
		data.put("thecity", new JSONObject().put("val", objval).put("objval", objval));
		return Store.ok("").put("data", data);
	}

	static JSONObject allcontact(StubServer.Req req) throws JSONException {
		JSONObject m = req.member;
		String message = "";
		if ("true".equals(req.get("submitupdate"))) {
			String qq = req.get("contact", "");
			if (!qq.matches("[0-9]{5,10}")) {
				return Store.fail("1", "QQ号码格式不正确");
			}
			if (!Arrays.asList(MAXVIEWLIST).contains(req.get("maxview"))) {
				return Store.fail("1", "请选择查看次数");
			}
			m.put("contact_type", "qq").put("contact", qq).put("maxview", Integer.parseInt(req.get("maxview")));
			message = "保存成功";
		}
		JSONObject data = new JSONObject().put("contact", m.optString("contact"))
				.put("maxview", String.valueOf(m.optInt("maxview", MAXVIEW)))
				.put("maxviewlist", new JSONArray(Arrays.asList(MAXVIEWLIST)));
		return Store.ok(message).put("data", data);
	}

	/** A sent value: absent leaves the field, "" or "null" (an unset field sent back) clears it. */
	private static void store(JSONObject m, String key, String val) throws JSONException {
		if (val == null) {
			return;
		}
		if (val.isEmpty() || val.equals("null")) {
			m.remove(key);
		} else {
			m.put(key, val);
		}
	}

	/** A stored value as text, null when unset ("0" is no place). */
	private static String value(JSONObject m, String key) {
		String v = m.isNull(key) ? "" : m.opt(key).toString();
		return v.isEmpty() || v.equals("0") ? null : v;
	}

	private static Object orNull(String s) {
		return s == null ? JSONObject.NULL : s;
	}
}
