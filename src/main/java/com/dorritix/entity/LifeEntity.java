/*
 * Plain data holder for one life-service grid cell; its getters and setters carry no logic.
 */
package com.dorritix.entity;

/**
 * 生活服务（LifeActivity 的宫格）。补位用的空格子只有 url 为 ""，其余为 null。
 */
public class LifeEntity {

	private String id;
	/**
	 * LifeAdapter treats a null name as the filler marker and draws an empty cell, so every real
	 * entry needs a name.
	 */
	private String name;
	private String logo;
	private String url;
	private String des;
	private String addtime;
	/**
	 * ishot and isnew default to false; when both are true, LifeAdapter shows only the hot tag.
	 */
	private boolean ishot;
	private boolean isnew;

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

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public boolean isIshot() {
		return ishot;
	}

	public void setIshot(boolean ishot) {
		this.ishot = ishot;
	}

	public boolean isIsnew() {
		return isnew;
	}

	public void setIsnew(boolean isnew) {
		this.isnew = isnew;
	}
}
