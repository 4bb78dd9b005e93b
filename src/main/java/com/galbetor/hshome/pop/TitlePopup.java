/*
 * Popup menu shown below an anchor view, listing ActionItem entries in a ListView. addAction
 * appends items to mActionItems, and the inline adapter draws each one as text with its icon on
 * the left. A tap closes the popup first, then reports the tapped item and its position to the
 * listener, if one is set.
 */
package com.galbetor.hshome.pop;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galbetor.hshome.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 标题栏右上角的弹出菜单，列出添加的各项
 */
public class TitlePopup extends PopupWindow {
	private Context mContext;
	private ListView mListView;
	/**
	 * Items in insertion order; the adapter and the click handler both index this list directly.
	 */
	private List<ActionItem> mActionItems = new ArrayList<ActionItem>();
	private OnItemOnClickListener mItemOnClickListener;
	private BaseAdapter mAdapter;

	/**
	 * 菜单项点击
	 */
	public static interface OnItemOnClickListener {
		public void onItemClick(ActionItem item, int position);
	}

	public TitlePopup(Context context, int width, int height) {
		this.mContext = context;
		setWidth(width);
		setHeight(height);
		// 点外面关闭
		setFocusable(true);
		setOutsideTouchable(true);
		// A non-null background is what lets PopupWindow close on outside touches and back on
		// older Android versions.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setAnimationStyle(R.style.PopupAnimation1);
		setContentView(LayoutInflater.from(mContext).inflate(R.layout.title_popup, null));

		mListView = (ListView) getContentView().findViewById(R.id.title_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismissed before the callback runs, so the listener may open another window.
				dismiss();
				if (mItemOnClickListener != null) {
					mItemOnClickListener.onItemClick(mActionItems.get(position), position);
				}
			}
		});
		// The adapter reads mActionItems live, so addAction only needs to notify it.
		mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mActionItems.size();
			}

			@Override
			public Object getItem(int position) {
				return mActionItems.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.poplayoutitem, parent, false);
				}
				TextView tv = (TextView) convertView.findViewById(R.id.textview);
				ActionItem item = mActionItems.get(position);
				tv.setText(item.mTitle);
				// The icon is drawn at its own size to the left of the title.
				tv.setCompoundDrawablesWithIntrinsicBounds(item.mDrawable, null, null, null);
				return convertView;
			}
		};
		mListView.setAdapter(mAdapter);
	}

	/**
	 * 添加菜单项
	 */
	public void addAction(ActionItem action) {
		// Null items are ignored and do not change the list.
		if (action != null) {
			mActionItems.add(action);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 在控件下方显示
	 */
	public void show(View anchor) {
		// Shown directly below the anchor, left edges aligned.
		showAsDropDown(anchor);
	}

	/**
	 * Passing null is allowed; a tap then only closes the popup.
	 */
	public void setItemOnClickListener(OnItemOnClickListener onItemOnClickListener) {
		this.mItemOnClickListener = onItemOnClickListener;
	}
}
