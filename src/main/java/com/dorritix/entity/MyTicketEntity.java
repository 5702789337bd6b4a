/*
 * Plain data holder for one voucher order in the user's order list; all ten fields are Strings
 * with no logic, returned exactly as set.
 */
package com.dorritix.entity;

/**
 * 我的代金券订单（MyTicketActivity / MyTicketAdapter）。
 */
public class MyTicketEntity {

	private String order_id;
	private String goodid;
	private String name;
	private String logo;
	/**
	 * price, single_price and number are separate text values. Nothing here derives one from the
	 * others, so a caller that changes one must set the rest itself.
	 */
	private String price;
	private String single_price;
	private String number;
	private String order_time;
	/**
	 * state and state_num are likewise stored independently and never checked against each other.
	 */
	private String state;
	private String state_num;

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public String getGoodid() {
		return goodid;
	}

	public void setGoodid(String goodid) {
		this.goodid = goodid;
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

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getSingle_price() {
		return single_price;
	}

	public void setSingle_price(String single_price) {
		this.single_price = single_price;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getOrder_time() {
		return order_time;
	}

	public void setOrder_time(String order_time) {
		this.order_time = order_time;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getState_num() {
		return state_num;
	}

	public void setState_num(String state_num) {
		this.state_num = state_num;
	}
}
