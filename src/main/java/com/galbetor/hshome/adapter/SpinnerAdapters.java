/*
 * Adapter that shows a list of ClassInfo entries in a spinner, one row per class with its name. It
 * reuses recycled rows and holds the caller's list without copying it, so later changes to that
 * list show up after notifyDataSetChanged.
 */
package com.galbetor.hshome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galbetor.hshome.R;
import com.galbetor.hshome.info.ClassInfo;

import java.util.List;

/**
 * 班级下拉框，每项显示班级名
 */
public class SpinnerAdapters extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<ClassInfo> classInfo;

	public SpinnerAdapters(Context context, List<ClassInfo> classInfo) {
		this.classInfo = classInfo;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the spinner shows no rows instead of failing.
		return classInfo == null ? 0 : classInfo.size();
	}

	@Override
	public ClassInfo getItem(int position) {
		// No bounds or null check; callers pass positions below getCount().
		return classInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the position, so ids are not stable if the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Only inflated when no recycled row is offered; recycled rows are relabelled below.
			convertView = mInflater.inflate(R.layout.spinner_item, parent, false);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.classname);
		tv.setText(classInfo.get(position).getClassName());
		return convertView;
	}
}
