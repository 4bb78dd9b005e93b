/*
 * Builds the image-loader options for list avatars.
 */
package com.galbetor.hshome.chat;

import com.galbetor.hshome.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 人员头像的图片加载参数
 */
public class Options {

	/**
	 * 列表头像：加载中、地址为空和加载失败时都显示默认头像，内存和SD卡都缓存
	 */
	public static DisplayImageOptions getListOptions() {
		// A new options object is built on every call.
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.findfriend_icon_star)
				.showImageForEmptyUri(R.drawable.findfriend_icon_star)
				.showImageOnFail(R.drawable.findfriend_icon_star)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
	}
}
