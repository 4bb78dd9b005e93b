/*
 * Dialog with a fixed style and layout. It sets the title and adds an optional caller view to the
 * content container at full width and wrapped height. It wires the confirm and cancel buttons to
 * the given listeners and hides cancel when showCancel is false. The listeners are attached
 * exactly as given, so closing the dialog is up to them.
 */
package com.galbetor.hshome.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galbetor.hshome.R;

/**
 * 提示对话框：标题、内容视图、确定和取消两个按钮
 */
public class MyDialog extends Dialog {

	/**
	 * @param showCancel 是否显示取消按钮
	 * @param title 标题
	 * @param view 内容
	 * @param okListener 确定
	 * @param cancelListener 取消
	 */
	public MyDialog(Context context, boolean showCancel, String title, View view,
			View.OnClickListener okListener, View.OnClickListener cancelListener) {
		super(context, R.style.MyDialog);
		// The content view has to be set before the findViewById calls below, or those calls
		// return null.
		setContentView(R.layout.my_dialog);

		TextView tvTitle = (TextView) findViewById(R.id.textv_title);
		tvTitle.setText(title);
		ViewGroup content = (ViewGroup) findViewById(R.id.relayout_addview);
		// A null view leaves the content container empty, and only the title and buttons show.
		if (view != null) {
			content.addView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		Button btnOk = (Button) findViewById(R.id.btn_confir);
		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnOk.setOnClickListener(okListener);
		btnCancel.setOnClickListener(cancelListener);
		if (!showCancel) {
			// GONE also removes the button's layout space, unlike INVISIBLE.
			btnCancel.setVisibility(View.GONE);
		}
	}
}
