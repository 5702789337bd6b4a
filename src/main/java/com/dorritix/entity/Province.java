/*
 * Plain holder for one province table row; ProvinceListAdapter shows provinceName on each row, and
 * provinceId is kept alongside it.
 */
package com.dorritix.entity;

/**
 * 省份（省级行政区），来自本地数据库 province 表。
 */
public class Province {
	private String provinceId;// 省级代码，如 "11"
	private String provinceName;// 省名称

	public String getProvinceId() {
		return provinceId;
	}

	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}
}
