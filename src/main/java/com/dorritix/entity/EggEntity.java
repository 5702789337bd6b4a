/*
 * Plain data holder for one egg-smashing prize entry; all six fields are Strings, stored and
 * returned unchanged.
 */
package com.dorritix.entity;

/**
 * 砸金蛋商品（EggActivity / EggAdapter）。
 */
public class EggEntity {

	private String welid;
	private String name;
	private String logo;
	private String value;
	/**
	 * qty and remaining_qty are both text, so comparing or subtracting them needs parsing first;
	 * neither is checked against the other.
	 */
	private String qty;
	private String remaining_qty;

	public String getWelid() {
		return welid;
	}

	public void setWelid(String welid) {
		this.welid = welid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getQty() {
		return qty;
	}

	public void setQty(String qty) {
		this.qty = qty;
	}

	public String getRemaining_qty() {
		return remaining_qty;
	}

	public void setRemaining_qty(String remaining_qty) {
		this.remaining_qty = remaining_qty;
	}
}
