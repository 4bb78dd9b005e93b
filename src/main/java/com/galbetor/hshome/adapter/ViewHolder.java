/*
 * Caches the child views of list rows in two ways. ListviewAdapters and SlideAdapter keep the
 * views in the public fields of a holder instance. The static get stores a SparseArray of views
 * keyed by view id in the row's tag, so findViewById runs only the first time an id is asked for
 * on that row.
 */
package com.galbetor.hshome.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 列表行的控件缓存。ListviewAdapters和SlideAdapter用字段保存，聊天列表用get按id取控件。
 */
public class ViewHolder {
	// 班级人员列表(ListviewAdapters)
	public TextView tv_class;
	public LinearLayout linear_class;
	public TextView tv_num;
	public TextView tv_sub;
	public TextView tv_kong;
	public ImageView tv_tx;
	// 消息列表(SlideAdapter)
	public TextView msg_name;
	public TextView msg_num;
	public TextView msg_date;
	public TextView msg_content;
	public TextView msg_id;
	public TextView msg_time;

	/**
	 * 取行内id对应的控件，找过的控件缓存在行的tag里；行里没有这个控件时返回null
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View view, int id) {
		SparseArray<View> views;
		// Any other tag on the row is replaced by the cache, so this helper must not share a row
		// tag with a field holder.
		if (view.getTag() instanceof SparseArray) {
			views = (SparseArray<View>) view.getTag();
		} else {
			views = new SparseArray<View>();
			view.setTag(views);
		}
		View child = views.get(id);
		if (child == null) {
			child = view.findViewById(id);
			// Ids that are not found are not cached, so they are looked up again on every call.
			if (child != null) {
				views.put(id, child);
			}
		}
		// Unchecked cast: asking for the wrong view type fails with ClassCastException at the
		// caller's assignment.
		return (T) child;
	}
}
