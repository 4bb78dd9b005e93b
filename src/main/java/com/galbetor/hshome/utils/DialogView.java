/*
 * Builds a loading dialog from a layout that holds an animated image and a tip text, using the
 * given theme. The caller shows and dismisses the dialog.
 */
package com.galbetor.hshome.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbetor.hshome.R;

/**
 * 加载中对话框
 */
public class DialogView {

	/**
	 * 创建一个带动画和提示文字的加载对话框
	 * @param msg 提示文字
	 * @param theme 对话框样式
	 */
	public static Dialog createLoadingDialog(Context context, String msg, int theme) {
		View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		ImageView img = (ImageView) v.findViewById(R.id.img);
		TextView tipText = (TextView) v.findViewById(R.id.tipTextView);
		// 背景是帧动画
		((AnimationDrawable) img.getBackground()).start();
		tipText.setText(msg);

		// The theme controls the dialog's window look, for example its frame and dim.
		Dialog loadingDialog = new Dialog(context, theme);
		// 返回键可以关闭，点外面不关闭
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(v);
		return loadingDialog;
	}
}
