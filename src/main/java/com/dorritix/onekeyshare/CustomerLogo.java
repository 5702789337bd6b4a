package com.dorritix.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

/** 自定义分享平台logo */
public class CustomerLogo {
    /** 不可用状态的logo图标 */
    public Bitmap disableLogo;
    /** 分享平台名称 */
    public String label;
    /** logo点击事件 */
    public View.OnClickListener listener;
    /** 可用状态的logo图标 */
    public Bitmap enableLogo;
}
