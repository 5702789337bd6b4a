/*
 * Stands in for cn.sharesdk.framework.ShareSDK, the entry point of the ShareSDK social-sharing SDK.
 * A local stand-in for an outside SDK that is not served by any registry: it holds a fixed set of
 * local Platform objects that only record what is shared to them.
 */
package cn.sharesdk.framework;

import android.content.Context;

/** 分享 SDK 入口：固定的几个平台 */
public class ShareSDK {
	private static final Platform[] PLATFORMS = {
			new Platform("Wechat"),
			new Platform("WechatMoments"),
			new Platform("SinaWeibo"),
			new Platform("QQ"),
	};
	/** 初始化：本地的平台无需准备 */
	public static void initSDK(Context ctx) {
	}

	/** 所有可用平台 */
	public static Platform[] getPlatformList() {
		return PLATFORMS.clone();
	}

	/** 按名字取平台，没有时返回 null */
	public static Platform getPlatform(String name) {
		for (Platform platform : PLATFORMS) {
			if (platform.getName().equals(name)) {
				return platform;
			}
		}
		return null;
	}
}
