/*
 * Serializable bean for one welfare record, held as eight strings: welid, consumer_code, logo,
 * welfare_name, business_name, failure_datetime, use_method and state. Every accessor stores or
 * returns its value unchanged, without parsing, so dates and states stay in whatever text form the
 * caller supplied.
 */
package com.dorritix.entity;

import java.io.Serializable;

public class WelfareEntity implements Serializable {

	/**
	 * Fixed version id for Java serialization; changing it makes data serialized with the old id
	 * fail to deserialize into this class.
	 */
	private static final long serialVersionUID = 1L;
	private String welid;
	private String consumer_code;
	private String logo;
	private String welfare_name;
	private String business_name;
	private String failure_datetime;
	private String use_method;
	private String state;

	public String getWelid() {
		return welid;
	}

	public void setWelid(String welid) {
		this.welid = welid;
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

	public String getWelfare_name() {
		return welfare_name;
	}

	public void setWelfare_name(String welfare_name) {
		this.welfare_name = welfare_name;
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

	public String getUse_method() {
		return use_method;
	}

	public void setUse_method(String use_method) {
		this.use_method = use_method;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
