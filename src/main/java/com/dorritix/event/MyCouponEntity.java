/*
 * Bean of seven string fields for one coupon record: coupon_id, consumer_code, logo, coupon_name,
 * business_name, failure_datetime and state. It mirrors WelfareEntity but uses coupon_ names, has
 * no use_method and does not implement Serializable. Accessors store and return values unchanged,
 * and anything unset stays null.
 */
package com.dorritix.event;

/**
 * 我的优惠券
 */
public class MyCouponEntity {
	private String coupon_id;
	private String consumer_code;
	private String logo;
	private String coupon_name;
	private String business_name;
	private String failure_datetime;
	private String state;

	public String getCoupon_id() {
		return coupon_id;
	}

	public void setCoupon_id(String coupon_id) {
		this.coupon_id = coupon_id;
	}

	public String getConsumer_code() {
		return consumer_code;
	}

	public void setConsumer_code(String consumer_code) {
		this.consumer_code = consumer_code;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getCoupon_name() {
		return coupon_name;
	}

	public void setCoupon_name(String coupon_name) {
		this.coupon_name = coupon_name;
	}

	public String getBusiness_name() {
		return business_name;
	}

	public void setBusiness_name(String business_name) {
		this.business_name = business_name;
	}

	public String getFailure_datetime() {
		return failure_datetime;
	}

	public void setFailure_datetime(String failure_datetime) {
		this.failure_datetime = failure_datetime;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
