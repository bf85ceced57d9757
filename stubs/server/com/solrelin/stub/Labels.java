/*
 * Part of the stand-in backend (see StubServer): display texts for the codes members' fields
 * hold, and the option lists (defdata) the edit screens show.
 */
package com.solrelin.stub;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Labels {

	/** field -> (value -> label); labels as the app's own arrays show them. */
	private static final Map<String, Map<String, String>> lists = new HashMap<String, Map<String, String>>();
	/** city data code -> name, and code -> the code it lies under. */
	private static Map<String, String> places;
	private static final Map<String, String> parents = new HashMap<String, String>();

	static {
		range("height", 140, 220, "");
		range("weight", 35, 120, "");
		range("minage", 18, 80, "岁");
		range("maxage", 18, 80, "岁");
		range("minheight", 130, 220, "cm");
		range("maxheight", 130, 220, "cm");
		Map<String, String> income = new LinkedHashMap<String, String>();
		String[] incomeVals = { "8", "10", "20", "30", "40", "50" };
		String[] incomeStr = { "学生或暂无", "2000元以下", "2000~5000元", "5000~10000元", "10000~20000元", "20000元以上" };
		for (int i = 0; i < incomeVals.length; i++) {
			income.put(incomeVals[i], incomeStr[i]);
		}
		lists.put("income", income);
		list("sex", "m", "男", "w", "女");
		numbered("degree", "高中及以下", "大专", "本科", "硕士", "博士");
		numbered("marriage", "未婚", "离异", "丧偶");
		numbered("industry", "学生", "公务员", "教师", "医生", "工程师", "销售", "自由职业", "其他");
		numbered("rank_condition", "计算机/互联网", "金融", "教育", "医疗", "制造业", "服务业", "其他");
		numbered("company", "政府机关", "事业单位", "国有企业", "外资企业", "私营企业", "自己创业", "其他");
		numbered("speciality", "理工", "经济管理", "文史哲", "法律", "医学", "艺术", "其他");
		numbered("nation", "汉族", "回族", "满族", "壮族", "蒙古族", "藏族", "其他");
		numbered("belief", "无宗教信仰", "佛教", "道教", "基督教", "伊斯兰教", "其他");
		numbered("best_par", "笑容", "眉毛", "眼睛", "头发", "鼻梁", "嘴唇", "牙齿", "颈部", "耳朵", "手", "胳膊", "胸部",
				"臀部", "腿", "脚", "没有特别的", "腰部");
		numbered("bloodtype", "A型", "B型", "O型", "AB型", "其他");
		numbered("house", "和家人同住", "已购房", "租房", "单位宿舍");
		numbered("auto", "已购车", "未购车");
		numbered("children", "没有", "有，和我住一起", "有，不和我住一起");
		numbered("smoke_type", "不吸烟", "偶尔吸烟", "经常吸烟");
		numbered("drink_type", "不喝酒", "偶尔喝酒", "经常喝酒");
		numbered("live_cust", "早睡早起", "经常夜猫子", "总是早起", "没有规律");
		numbered("child_want", "想要", "不想要", "视情况而定");
		numbered("parent_together", "愿意", "不愿意", "视情况而定");
		numbered("paihang", "独生子女", "老大", "老二", "老三", "老四及以下");
		numbered("most_cost", "500元以下", "500~1000元", "1000~3000元", "3000~5000元", "5000元以上");
	}

	private static void range(String field, int from, int to, String unit) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = from; i <= to; i++) {
			m.put(String.valueOf(i), i + unit);
		}
		lists.put(field, m);
	}

	private static void numbered(String field, String... labels) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < labels.length; i++) {
			m.put(String.valueOf(i + 1), labels[i]);
		}
		lists.put(field, m);
	}

	private static void list(String field, String... pairs) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			m.put(pairs[i], pairs[i + 1]);
		}
		lists.put(field, m);
	}

	/** The display text of a field's stored value (the value itself where there is no list). */
	public static String text(String field, String val) {
		if (val == null || val.isEmpty() || val.equals("null")) {
			return "";
		}
		if (field.equals("province") || field.equals("city") || field.equals("area") || field.endsWith("location")) {
			return place(val);
		}
		Map<String, String> m = lists.get(field);
		if (m == null) {
			return val;
		}
		if (val.equals("0")) {
			return "不限";
		}
		return m.containsKey(val) ? m.get(val) : val;
	}

	/** The option labels of a field, keyed by value, or null where the field has none. */
	public static JSONObject defdata(String field) {
		Map<String, String> m = lists.get(field);
		return m == null ? null : new JSONObject(m);
	}

	/** The name of a province, city or area code from the city data the app ships. */
	public static String place(String code) {
		String name = places().get(code);
		return name == null ? "" : name;
	}

	/** The code a city or area code lies under ("" for a province or an unknown code). */
	static String parent(String code) {
		places();
		String p = parents.get(code);
		return p == null ? "" : p;
	}

	private static synchronized Map<String, String> places() {
		if (places == null) {
			places = new HashMap<String, String>();
			try {
				JSONObject city = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/res/raw/city")),
						StandardCharsets.UTF_8).trim());
				for (Iterator<String> groups = city.keys(); groups.hasNext();) {
					String group = groups.next();
					JSONObject names = city.getJSONObject(group);
					for (Iterator<String> codes = names.keys(); codes.hasNext();) {
						String code = codes.next();
						places.put(code, names.getString(code));
						if (!group.equals("p")) {
							parents.put(code, group.substring(2));
						}
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return places;
	}
}
