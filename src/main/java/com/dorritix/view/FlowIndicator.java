/*
 * Draws count filled dots in a row, using density-scaled radius and spacing, with the dot at
 * selection in the highlight colour. Width and height are measured from the dots plus padding, so
 * setCount asks for a new layout while setSeletion only redraws.
 */
package com.dorritix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 轮播图下方的指示圆点：共 count 个，当前一张用主题色，其余为灰色。
 */
public class FlowIndicator extends View {
	private static final int SELECTED_COLOR = 0xffe8385a;
	private static final int NORMAL_COLOR = 0xffc3c3c3;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** 圆点半径、间距（像素） */
	private final float radius;
	private final float space;
	private int count;
	private int selection;

	public FlowIndicator(Context context) {
		this(context, null);
	}

	public FlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// With density 2, that gives a radius of 8 px and a gap of 16 px.
		radius = 4 * density;
		space = 8 * density;
		paint.setStyle(Paint.Style.FILL);
	}

	/** 设置圆点个数 */
	public void setCount(int count) {
		this.count = Math.max(0, count);
		if (selection >= this.count) {
			// Selection goes back to the first dot when it falls outside the new count.
			selection = 0;
		}
		requestLayout();
		invalidate();
	}

	/** 设置当前选中的圆点 */
	public void setSeletion(int index) {
		// With count 0, any non-negative index is accepted and kept.
		if (index < 0 || (count > 0 && index >= count)) {
			return;
		}
		selection = index;
		invalidate();
	}

	public int getCount() {
		return count;
	}

	public int getSelection() {
		return selection;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getPaddingLeft() + getPaddingRight() + (int) Math.ceil(dotsWidth());
		int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * radius);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	private float dotsWidth() {
		// Example: 3 dots with radius 8 and gap 16 give 3 * 16 + 2 * 16 = 80.
		return count == 0 ? 0 : count * 2 * radius + (count - 1) * space;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (count == 0) {
			return;
		}
		// 圆点在内容区内水平、垂直居中
		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// Starts at the first dot's centre; with content 100 wide and dots 80 wide, that is
		// padding + 10 + 8.
		float x = getPaddingLeft() + (contentWidth - dotsWidth()) / 2 + radius;
		float y = getPaddingTop() + contentHeight / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == selection ? SELECTED_COLOR : NORMAL_COLOR);
			canvas.drawCircle(x, y, radius, paint);
			x += 2 * radius + space;
		}
	}
}
