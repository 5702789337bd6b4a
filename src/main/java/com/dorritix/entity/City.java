/*
 * Plain holder for one city table row; CityListAdapter shows cityName, and cityId is kept
 * alongside it.
 */
package com.dorritix.entity;

/**
 * 城市（地级行政区），来自本地数据库 city 表。
 */
public class City {
	private String cityId;// 地级代码，如 "4401"
	private String cityName;// 城市名称

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
}
