package com.dorritix.until;

import android.os.SystemClock;

/**
 * 摇一摇的防重复触发：一次晃动会连续产生很多传感器事件，
 * 距上一次调用不足 1000 毫秒的都视为同一次摇动。与 TimeJudgmentUtils 各自计时。
 */
public class ShakeTime {
	/** 两次摇动之间的最小间隔（毫秒） */
	private static final long INTERVAL = 1000;
	/** 上一次调用的时间，-1 表示还没有调用过 */
	private static long lastShakeTime = -1;

	/**
	 * @return 距上一次调用不足 1000 毫秒时返回 true（应忽略这次摇动），否则返回 false
	 */
	public static synchronized boolean isFastDoubleClick() {
		long now = SystemClock.uptimeMillis();
		long delta = now - lastShakeTime;
		boolean fast = lastShakeTime >= 0 && delta >= 0 && delta < INTERVAL;
		lastShakeTime = now;
		return fast;
	}
}
