package com.dorritix.onekeyshare;

import cn.sharesdk.framework.Platform;

/** 所有平台集合分享回调接口 */
public interface ShareContentCustomizeCallback{
	/**
	 * 根据分享平台填写相应的分享参数
	 * @param platform 分享平台
	 * @param params 分享参数
	 */
	public void onShare(Platform platform, Platform.ShareParams params);
}
