package com.solrelin.duiai.util;

import java.util.List;

/**
 * One city of a province ("c_<province code>" key): its name, its code and its areas, which are
 * null when the city data holds none.
 */
public class City {

	private String name;
	private String pcode;
	private String code;
	private List<Area> areas;

	public City(String name, String pcode, String code) {
		this.name = name;
		this.pcode = pcode;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public List<Area> getAreas() {
		return areas;
	}

	public void setAreas(List<Area> areas) {
		this.areas = areas;
	}

	/** 下拉框显示名称 */
	@Override
	public String toString() {
		return name;
	}

}
