/*
 * Forwards each vertical scroll offset to one listener set through setOnScrollListener. A later
 * call replaces the earlier listener, and null stops the callbacks.
 */
package com.dorritix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 能把滚动位置告诉外面的 ScrollView（券详情页据此显示悬浮的购买栏）。
 */
public class MyScrollView extends ScrollView {

	/** 滚动回调 */
	public interface OnScrollListener {
		/** @param scrollY 当前纵向滚动距离 */
		void onScroll(int scrollY);
	}

	private OnScrollListener onScrollListener;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null) {
			// t is the new top offset, passed on after ScrollView has handled the change.
			onScrollListener.onScroll(t);
		}
	}
}
