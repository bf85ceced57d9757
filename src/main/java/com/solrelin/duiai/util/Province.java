package com.solrelin.duiai.util;

import java.util.List;

/**
 * One province of the city data: its name, its code and its cities.
 */
public class Province {

	private String name;
	private String code;
	private List<City> cities;

	public Province(String name, String code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public List<City> getCities() {
		return cities;
	}

	public void setCities(List<City> cities) {
		this.cities = cities;
	}

	/** 下拉框显示名称 */
	@Override
	public String toString() {
		return name;
	}

}
