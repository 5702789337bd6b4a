/*
 * Plain data holder for one voucher product in the product list; its seven fields are Strings with
 * no logic behind the accessors.
 */
package com.dorritix.entity;

/**
 * 代金券商品（TicketActivity / TicketItemAdapter）。
 */
public class TicketItemEntity {

	private String id;
	private String name;
	private String logo;
	private String description;
	private String address;
	/**
	 * value and price are both text and are never compared or parsed here, so any discount
	 * arithmetic belongs to the caller.
	 */
	private String value;
	private String price;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
}
