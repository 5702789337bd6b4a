/*
 * Plain data holder for one coupon list entry with no logic: setters store values and getters
 * return them unchanged.
 */
package com.dorritix.entity;

/**
 * 优惠券列表项（CouponActivity / CouponAdapter）。
 */
public class CouponEntity {

	/**
	 * Every field, including the quantity and the three time values, is a String. Any counting or
	 * date comparison must parse the value first, and each field reads null until its setter runs.
	 */
	private String coupon_id;
	private String busname;
	private String name;
	private String logo;
	private String tag;
	/**
	 * qty and exist are separate text values; nothing here relates them or checks them as numbers.
	 */
	private String qty;
	private String exist;
	/**
	 * publish_time, effective_datetime and failure_datetime keep whatever format the setter
	 * receives.
	 */
	private String publish_time;
	private String effective_datetime;
	private String failure_datetime;

	public String getCoupon_id() {
		return coupon_id;
	}

	public void setCoupon_id(String coupon_id) {
		this.coupon_id = coupon_id;
	}

	public String getBusname() {
		return busname;
	}

	public void setBusname(String busname) {
		this.busname = busname;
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

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getQty() {
		return qty;
	}

	public void setQty(String qty) {
		this.qty = qty;
	}

	public String getExist() {
		return exist;
	}

	public void setExist(String exist) {
		this.exist = exist;
	}

	public String getPublish_time() {
		return publish_time;
	}

	public void setPublish_time(String publish_time) {
		this.publish_time = publish_time;
	}

	public String getEffective_datetime() {
		return effective_datetime;
	}

	public void setEffective_datetime(String effective_datetime) {
		this.effective_datetime = effective_datetime;
	}

	public String getFailure_datetime() {
		return failure_datetime;
	}

	public void setFailure_datetime(String failure_datetime) {
		this.failure_datetime = failure_datetime;
	}
}
