/*
 * Bitmap helpers behind the ImgUtils interface. They scale by factors, cut the centered square
 * into a circle, and encode to JPEG and then Base64. A static lookup also turns a content or file
 * Uri into a file path. getImgUtils creates one shared instance on first use and keeps it in a
 * public static field.
 */
package com.galbetor.hshome.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImgUtilsImp implements ImgUtils {
	/**
	 * Filled by the first getImgUtils call and returned by every later call.
	 */
	public static ImgUtils imgUtils = null;

	public static ImgUtils getImgUtils() {
		if (imgUtils == null) {
			imgUtils = new ImgUtilsImp();
		}
		return imgUtils;
	}

	/**
	 * 按比例缩放，scaleWidth和scaleHeight是宽高的倍数，例如0.5f为缩小一半
	 */
	@Override
	public Bitmap zoomBitmap(Bitmap bitmap, float scaleWidth, float scaleHeight) {
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// createBitmap with a matrix returns a new bitmap, and the true flag smooths the scaled
		// pixels. Example: 200x100 scaled by 0.5f and 0.5f gives 100x50.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * 取图片中间的正方形，裁成圆形
	 */
	@Override
	public Bitmap getCornerBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// The centered square uses the shorter side. For 300x200 the size is 200, left is 50 and
		// top is 0.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Clears the canvas to transparent so that everything outside the circle stays
		// see-through.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps the bitmap only where the circle has already been drawn. That is why the
		// circle must be drawn before the bitmap.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size),
				new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * 图片压缩成JPEG后转成Base64字符串
	 */
	@Override
	public String getImageStr(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 keeps the most detail and gives the largest output. Base64.DEFAULT inserts
		// line breaks into the encoded text.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * 相册或相机返回的文件路径：content:// 从媒体库查，file:// 直接取
	 */
	public static String getPath(Context context, Uri uri) {
		// The Uri's own path is the fallback. It is used for file Uris and whenever the media
		// query returns no row.
		String path = uri.getPath();
		if ("content".equals(uri.getScheme())) {
			// Asks only for the DATA column. The result may be null or empty, and both cases keep
			// the fallback.
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				cursor.close();
			}
		}
		return path;
	}
}
