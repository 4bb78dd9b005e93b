/*
 * Declares the callback interface an image loader uses to hand a finished bitmap to its ImageView.
 */
package com.galbetor.hshome.photo;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 图片加载完成的回调
 */
public class BitmapCache {

	public interface ImageCallback {
		/**
		 * 图片加载完成
		 * @param params 第一个参数是图片地址
		 */
		public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params);
	}
}
