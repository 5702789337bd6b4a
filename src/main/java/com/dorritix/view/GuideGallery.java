/*
 * Turns any fling into a single left or right key press, so the gallery moves one item at a time.
 * A null key event is treated as an automatic step: it selects the neighbour without the scroll
 * animation and fades it in.
 */
package com.dorritix.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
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
		// 手指向右滑看上一张，向左滑看下一张，每次只移动一项（按键事件走 Gallery 自己的滑动动画）
		int keyCode = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		long now = SystemClock.uptimeMillis();
		onKeyDown(keyCode, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
		// Gallery's own fling handling never runs, because super.onFling is not called.
		return true;
	}

	/**
	 * event 为 null 表示程序自动翻页：直接选中相邻一项，新图片淡入。
	 * 不用 Gallery 的滑动动画，因为它要靠时钟前进才能结束，而自动翻页来自定时器，
	 * 时钟不走时（如 Robolectric 测试中）会一直重复下去。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event == null) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				return step(-1);
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				return step(1);
			}
			long now = SystemClock.uptimeMillis();
			// Other key codes get a synthetic ACTION_DOWN event, so Gallery always receives a
			// non-null event.
			event = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0);
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 选中相邻一项，越界时不动 */
	private boolean step(int direction) {
		int target = getSelectedItemPosition() + direction;
		// At either end nothing moves and false is returned; with 5 items and item 4 selected,
		// stepping right gives target 5.
		if (getCount() == 0 || target < 0 || target >= getCount()) {
			return false;
		}
		setSelection(target, false);
		View selected = getSelectedView();
		if (selected != null) {
			selected.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
		}
		return true;
	}
}
