/*
 * Inflates pic_dialog into a focusable PopupWindow that spans the width. The take-photo and
 * pick-photo buttons go to the caller's listener, while cancel dismisses the window. The caller
 * shows it with showAtLocation and calls dismiss after handling a choice.
 */
package com.solrelin.duiai.util;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.solrelin.duiai.R;

/**
 * 选择图片的弹出框：拍照、从相册选择、取消
 */
public class SelectPicPopupWindow {

	private PopupWindow window;

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		View menuView = context.getLayoutInflater().inflate(R.layout.pic_dialog, null);
		// 拍照、相册两个按钮交给调用者处理，取消按钮关闭弹出框
		menuView.findViewById(R.id.btn_take_photo).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.btn_pick_photo).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		window = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable lets the window close on an outside touch; it fills the window
		// with translucent black.
		window.setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		window.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		window.dismiss();
	}
}
