/*
 * Plain holder for the one stored login account; MainActivity shows its tabs only when
 * UserDbService.loadUser(1L) finds this record.
 */
package com.dorritix.dao;

/** 登录用户：本地只保存一条，id 为 1 */
public class User {
	private Long id;
	/** 手机号，作为账号 */
	private String phone;
	/** MD5 加密后的密码 */
	private String passWord;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}
}
