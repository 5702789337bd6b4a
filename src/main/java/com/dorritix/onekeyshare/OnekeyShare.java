/*
 * Setters collect the share content, and show() builds a dialog from ShareSDK's platform list.
 * Tapping a platform dismisses the dialog and calls share(), which copies the stored fields into
 * fresh ShareParams. The optional callback may then rewrite them for that platform, the SSO flag
 * is applied, and the params go to the platform. Fields are read at tap time, so setters called
 * after show() but before a tap still take effect.
 */
package com.dorritix.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

/**
 * 一键分享：收集分享内容，show() 弹出平台列表，选中后按平台调整内容并分享。
 */
public class OnekeyShare {
	private String title;
	private String titleUrl;
	private String text;
	private String imagePath;
	private String url;
	private String site;
	private String siteUrl;
	private boolean disableSSO;
	/**
	 * Optional; when it is null, the stored content goes to every platform unchanged.
	 */
	private ShareContentCustomizeCallback customizeCallback;

	/** 分享标题 */
	public void setTitle(String title) {
		this.title = title;
	}

	/** 标题的链接（QQ 等平台点击标题打开） */
	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	/** 分享正文 */
	public void setText(String text) {
		this.text = text;
	}

	/** 本地图片路径 */
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	/** 分享链接（微信等平台使用） */
	public void setUrl(String url) {
		this.url = url;
	}

	/** 来源网站名 */
	public void setSite(String site) {
		this.site = site;
	}

	/** 来源网站地址 */
	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	/** 关闭 SSO 授权 */
	public void disableSSOWhenAuthorize() {
		disableSSO = true;
	}

	/** 按平台定制分享内容的回调 */
	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		customizeCallback = callback;
	}

	/** 弹出平台列表 */
	public void show(final Context context) {
		final Platform[] platforms = ShareSDK.getPlatformList();
		String[] names = new String[platforms.length];
		// names[i] is the name of platforms[i], so the dialog's which index picks the matching
		// platform.
		for (int i = 0; i < platforms.length; i++) {
			names[i] = platforms[i].getName();
		}
		new AlertDialog.Builder(context)
				.setTitle("分享到")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						share(platforms[which]);
						Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	/** 用收集的内容分享到 platform */
	private void share(Platform platform) {
		Platform.ShareParams params = new Platform.ShareParams();
		params.setTitle(title);
		params.setTitleUrl(titleUrl);
		params.setText(text);
		params.setImagePath(imagePath);
		params.setUrl(url);
		params.setSite(site);
		params.setSiteUrl(siteUrl);
		// The callback runs after every default is copied, so it can overwrite any of them for the
		// chosen platform.
		if (customizeCallback != null) {
			customizeCallback.onShare(platform, params);
		}
		platform.SSOSetting(disableSSO);
		platform.share(params);
	}
}
