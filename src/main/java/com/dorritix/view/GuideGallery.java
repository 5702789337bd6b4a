package com.dorritix.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 首页/生活页的轮播 Gallery：一次滑动只翻一张；定时器用 onKeyDown(左/右, null) 自动翻页。
 */
@SuppressWarnings("deprecation")
public class GuideGallery extends Gallery {

	public GuideGallery(Context context) {
		super(context);
	}

	public GuideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 手指向右滑看上一张，向左滑看下一张，每次只移动一项
		int keyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		onKeyDown(keyCode, null);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 自动翻页时传入的事件为 null，补一个按下事件，免得父类读取它时出错
		if (event == null) {
			long now = SystemClock.uptimeMillis();
			event = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0);
		}
		return super.onKeyDown(keyCode, event);
	}
}
