package com.dorritix.onekeyshare;

/** 分享列表样式主题 */
public enum OnekeyShareTheme {
    /** 老样式分享列表模式 */
    CLASSIC,
    /** 天空蓝模式 */
    SKYBLUE;
}
