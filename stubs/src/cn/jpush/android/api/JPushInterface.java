/*
 * Stands in for cn.jpush.android.api.JPushInterface of the JPush push-notification SDK.
 * A local stand-in for an outside SDK that is not served by any registry: the client never
 * registers, so it has no registration id.
 */
package cn.jpush.android.api;

import android.content.Context;

/** 极光推送接口：本地替身，未注册 */
public class JPushInterface {

	/** 推送注册 id；未注册的客户端为 "" */
	public static String getRegistrationID(Context context) {
		return "";
	}
}
