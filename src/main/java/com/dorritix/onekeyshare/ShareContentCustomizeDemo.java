/*
 * Per-platform rewrite of the ShareParams, called by OnekeyShare.share() just before sharing.
 */
package com.dorritix.onekeyshare;

import cn.sharesdk.framework.Platform;

/**
 * 按平台调整分享内容：微博没有链接卡片，链接放进正文；朋友圈只显示标题，把名称并入标题；
 * 微信好友、QQ 用链接卡片，设置点击链接。
 */
public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {
	private final String url;
	private final String title;

	/**
	 * @param url 分享页地址
	 * @param title 分享的券或福利的名称
	 */
	public ShareContentCustomizeDemo(String url, String title) {
		// A null argument becomes an empty string, so contains() below never receives null.
		this.url = url == null ? "" : url;
		this.title = title == null ? "" : title;
	}

	@Override
	public void onShare(Platform platform, Platform.ShareParams params) {
		String name = platform.getName();
		if ("SinaWeibo".equals(name)) {
			String text = params.getText() == null ? "" : params.getText();
			// The contains check keeps the link from being appended twice. An empty url always
			// counts as contained, so nothing is added. Example: text A with url U gives AU.
			if (!text.contains(url)) {
				params.setText(text + url);
			}
		} else if ("WechatMoments".equals(name)) {
			String shareTitle = params.getTitle() == null ? "" : params.getTitle();
			if (!shareTitle.contains(title)) {
				params.setTitle(shareTitle + title);
			}
			params.setUrl(url);
		} else {
			params.setUrl(url);
			params.setTitleUrl(url);
		}
	}
}
