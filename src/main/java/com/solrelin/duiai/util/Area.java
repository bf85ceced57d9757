package com.solrelin.duiai.util;

/**
 * One area of a city ("a_<city code>" key): its name and its code.
 */
public class Area {

	private String name;
	private String ccode;
	private String code;

	public Area(String name, String ccode, String code) {
		this.name = name;
		this.ccode = ccode;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	/** 下拉框显示名称 */
	@Override
	public String toString() {
		return name;
	}

}
