/*
 * Declares three Bitmap operations: scaling by separate width and height factors, a corner
 * transform, and conversion to a String.
 */
package com.galbetor.hshome.utils;

import android.graphics.Bitmap;

public interface ImgUtils {
	/**
	 * 缩放图片
	 */
	public Bitmap zoomBitmap(Bitmap bitmap, float scaleWidth, float scaleHeight);

	/**
	 * 转换图片成圆形
	 * 
	 * @param bitmap
	 *            传入Bitmap对象
	 */
	public Bitmap getCornerBitmap(Bitmap bitmap);

	/**
	 * 把图片转换成字符串
	 */
	public String getImageStr(Bitmap bitmap);

}
