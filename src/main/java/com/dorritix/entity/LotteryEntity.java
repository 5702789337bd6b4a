/*
 * Plain data holder shared by the lottery and shake-to-win lists. It has no logic, so fields that
 * do not apply to one mode simply stay null.
 */
package com.dorritix.entity;

/**
 * 抽奖 / 摇一摇商品（LotteryActivity / LotteryAdapter）。count 只对抽奖，remaining_qty 与 empty_time 只对摇一摇。
 */
public class LotteryEntity {

	/**
	 * All ten fields are Strings, counts and times included, stored and returned exactly as set.
	 */
	private String welid;
	private String name;
	private String logo;
	private String value;
	/**
	 * qty, count and remaining_qty are text, so any arithmetic on them needs parsing first.
	 */
	private String qty;
	private String exist;
	private String publish_time;
	/**
	 * Nothing here records which mode an entry belongs to; the caller must know which of count,
	 * remaining_qty and empty_time to read.
	 */
	private String count;
	private String remaining_qty;
	private String empty_time;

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

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getRemaining_qty() {
		return remaining_qty;
	}

	public void setRemaining_qty(String remaining_qty) {
		this.remaining_qty = remaining_qty;
	}

	public String getEmpty_time() {
		return empty_time;
	}

	public void setEmpty_time(String empty_time) {
		this.empty_time = empty_time;
	}
}
