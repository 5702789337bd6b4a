package com.dorritix.onekeyshare;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

/** 自定义样式分享回调 */
public interface ThemeShareCallback {
	
	/** 真实的分享回调接口 */
	public void doShare(HashMap<Platform, HashMap<String, Object>> reqMap);
}
