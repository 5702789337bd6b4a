/*
 * Value object for one shipping address with no logic. Its fields stay null, and enable stays
 * false, until they are set.
 */
package com.dorritix.entity;

import java.io.Serializable;

/**
 * 收货地址。Serializable，作为 Intent 的 "entity" 传给 EditAddressActivity。
 */
public class AddressEntity implements Serializable {

	/**
	 * A fixed serialVersionUID keeps the serialized form passed through an Intent readable by this
	 * class after compatible edits.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	/**
	 * The only primitive field, so an unset address reads as enable == false rather than null.
	 */
	private boolean enable;
	private String address;
	private String recipients;
	private String retelephone;
	private String telephone;
	private String zipcode;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getRecipients() {
		return recipients;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public String getRetelephone() {
		return retelephone;
	}

	public void setRetelephone(String retelephone) {
		this.retelephone = retelephone;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}
}
