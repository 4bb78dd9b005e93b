/*
 * Toast with its own layout. makeText inflates the layout, fills in the message and keeps the
 * view, so setIcon and setText can change the icon and message afterwards.
 */
package com.galbetor.hshome.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galbetor.hshome.R;

/**
 * 带图标的提示框，图标和文字在自己的布局view_tips里
 */
public class TipsToast extends Toast {
	/**
	 * Set only by makeText. A TipsToast built with the plain constructor has this field null.
	 */
	private View view;

	public TipsToast(Context context) {
		super(context);
	}

	public static TipsToast makeText(Context context, CharSequence text, int duration) {
		TipsToast result = new TipsToast(context);
		View v = LayoutInflater.from(context).inflate(R.layout.view_tips, null);
		TextView tv = (TextView) v.findViewById(R.id.tips_msg);
		tv.setText(text);
		// The field is kept as well as passed to setView, so later icon and text changes find the
		// same views.
		result.view = v;
		result.setView(v);
		result.setDuration(duration);
		return result;
	}

	public void setIcon(int iconResId) {
		ImageView iv = (ImageView) view.findViewById(R.id.tips_icon);
		iv.setImageResource(iconResId);
	}

	@Override
	public void setText(CharSequence s) {
		// Overridden because the base Toast.setText expects the standard toast layout and throws
		// on a custom view.
		TextView tv = (TextView) view.findViewById(R.id.tips_msg);
		tv.setText(s);
	}
}
