/*
 * Plain mutable bean of five strings, an image, a description and three link fields, each read and
 * written through its own getter and setter. No field is validated, converted or defaulted, so
 * anything never set reads back as null.
 */
package com.dorritix.entity;

/**
 * 首页图片滚动实体类。
 *
 */

public class Home_pic_entity { 	
	private String image;
	private String description;
	private String linktype;		
	private String typeexplain;		
	private String linkvalue;

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getLinktype() {
		return linktype;
	}

	public void setLinktype(String linktype) {
		this.linktype = linktype;
	}
	
	public String getTypeexplain() {
		return typeexplain;
	}

	public void setTypeexplain(String typeexplain) {
		this.typeexplain = typeexplain;
	}
	
	public String getLinkvalue() {
		return linkvalue;
	}

	public void setLinkvalue(String linkvalue) {
		this.linkvalue = linkvalue;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
