/*
 * Plain holder for one system message, its text and send time, both Strings that MessageAdapter
 * shows unchanged.
 */
package com.dorritix.entity;

/**
 * 系统消息（MessageActivity / MessageAdapter）。
 */
public class MessageEntity {

	private String message;
	private String sendtime;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSendtime() {
		return sendtime;
	}

	public void setSendtime(String sendtime) {
		this.sendtime = sendtime;
	}
}
