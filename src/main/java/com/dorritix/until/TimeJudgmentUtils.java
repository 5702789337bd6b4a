package com.dorritix.until;

import android.os.SystemClock;

/**
 * 防止按钮被快速连续点击：距上一次调用不足 500 毫秒时视为重复点击。
 * 使用 SystemClock.uptimeMillis()，Robolectric 测试里推进时钟即可越过这个间隔。
 */
public class TimeJudgmentUtils {
	/** 两次点击之间的最小间隔（毫秒） */
	private static final long INTERVAL = 500;
	/** 上一次调用的时间，-1 表示还没有调用过 */
	private static long lastClickTime = -1;

	/**
	 * @return 距上一次调用不足 500 毫秒时返回 true（应忽略这次点击），否则返回 false
	 */
	public static synchronized boolean isFastDoubleClick() {
		long now = SystemClock.uptimeMillis();
		long delta = now - lastClickTime;
		// 时钟回退（例如新的测试重新开始计时）时不算重复点击
		boolean fast = lastClickTime >= 0 && delta >= 0 && delta < INTERVAL;
		lastClickTime = now;
		return fast;
	}
}
