/*
 * Builds a full-width menu from select_pic_popup. The take-photo and pick-photo buttons share the
 * caller's listener, which receives the tapped button and must tell the two apart by id; closing
 * the popup after those two is left to that listener, while cancel dismisses it here.
 */
package com.dorritix.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.dorritix.southcoupon.R;

/**
 * 选择头像来源的弹出菜单：拍照、从相册选择、取消。
 * 拍照和相册交给调用者的 itemsOnClick，取消直接关闭；点击外部也会关闭。
 */
public class SelectPicPopupWindow extends PopupWindow {
	private final View menuView;

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent, so the popup's size comes from setWidth and setHeight below.
		menuView = inflater.inflate(R.layout.select_pic_popup, null);
		Button takePhoto = (Button) menuView.findViewById(R.id.btn_take_photo);
		Button pickPhoto = (Button) menuView.findViewById(R.id.btn_pick_photo);
		Button cancel = (Button) menuView.findViewById(R.id.btn_cancel);
		takePhoto.setOnClickListener(itemsOnClick);
		pickPhoto.setOnClickListener(itemsOnClick);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		setContentView(menuView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable lets the popup take key events, such as back, while it is showing.
		setFocusable(true);
		setOutsideTouchable(true);
		// 有背景才能响应外部点击和返回键关闭
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
