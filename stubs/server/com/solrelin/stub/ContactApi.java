/*
 * Part of the stand-in backend (see StubServer): the QQ contact paths. /common/contact.api shows
 * a member's QQ (contact, maxview of /uc/allcontact.api) unless the owner's do-not-disturb
 * settings of /uc/protect.api forbid it: settheweek (-1 or 0 every day, 1..7 Monday..Sunday only)
 * and setcontact (views a day, all viewers together; unset is 10, as /uc/protect.api shows it).
 * /uc/bindcid.api stores the member's push client id as cid.
 */
package com.solrelin.stub;

import org.json.JSONObject;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

class ContactApi {

	private static final String[] WEEK = { "每天", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期天" };
	/** owner uid + "|" + day -> views served that day. */
	private static final Map<String, Integer> views = new HashMap<String, Integer>();

	static void register() {
		StubServer.register("/common/contact.api", req -> {
			JSONObject owner = Store.member(req.get("uid"));
			if (owner == null) {
				return Store.fail("1", "该用户不存在");
			}
			String qq = owner.optString("contact");
			if (qq.isEmpty()) {
				return Store.fail("2", "对方还没有填写QQ号码");
			}
			LocalDate today = LocalDate.now();
			int week = owner.optInt("settheweek", -1);
			if (week >= 1 && week <= 7 && week != today.getDayOfWeek().getValue()) {
				return Store.fail("3", "对方设置了只在" + WEEK[week] + "可以查看QQ号码，请到时再来");
			}
			String key = owner.optString("uid") + "|" + today;
			int seen = views.getOrDefault(key, 0);
			int max = owner.optInt("setcontact", 10);
			if (seen >= max) {
				return Store.fail("4", "对方设置了每天只能被查看" + max + "次QQ号码，今天已经满了，请明天再来");
			}
			views.put(key, seen + 1);
			JSONObject data = new JSONObject().put("contact", qq).put("maxview", String.valueOf(owner.optInt("maxview", EditApi.MAXVIEW)));
			return Store.ok("查看成功").put("data", data);
		});
		StubServer.register("/uc/bindcid.api", req -> {
			String cid = req.get("cid", "");
			if (cid.isEmpty()) {
				return Store.fail("1", "缺少cid");
			}
			req.member.put("cid", cid);
			return Store.ok("绑定成功");
		});
	}
}
