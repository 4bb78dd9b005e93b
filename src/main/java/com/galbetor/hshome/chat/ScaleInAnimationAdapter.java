/*
 * Subclasses the listviewanimations scale-in adapter to add a setListView shortcut; all animation
 * comes from the library.
 */
package com.galbetor.hshome.chat;

import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * 列表项缩放进入的动画适配器，动画由listviewanimations库完成
 */
public class ScaleInAnimationAdapter extends
		com.nhaarman.listviewanimations.swinginadapters.prepared.ScaleInAnimationAdapter {

	public ScaleInAnimationAdapter(BaseAdapter baseAdapter, float scaleFrom) {
		// Both arguments go to the library unchanged.
		super(baseAdapter, scaleFrom);
	}

	/**
	 * 设置要做动画的ListView，需在setAdapter之前调用
	 */
	public void setListView(ListView listView) {
		setAbsListView(listView);
	}
}
