/*
 * Shortcut that builds the loading dialog with the app's fixed loading style and leaves show and
 * dismiss to the caller.
 */
package com.galbetor.hshome.utils;

import android.app.Dialog;
import android.content.Context;

import com.galbetor.hshome.R;

/**
 * 请求数据时的加载对话框
 */
public class DialogViews {

	public static Dialog creatRequestDialog(Context context, String msg) {
		return DialogView.createLoadingDialog(context, msg, R.style.loading_dialog);
	}
}
