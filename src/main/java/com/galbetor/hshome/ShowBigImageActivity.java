/*
 * Shows one picture full-screen from the file path passed as the "img" extra. It first reads only
 * the image bounds, then picks a power-of-two sample size so the decoded bitmap is no more than
 * about twice the screen in either dimension. A missing path or an image that cannot be decoded
 * leaves the view empty.
 */
package com.galbetor.hshome;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * 查看聊天大图，Intent的"img"为图片文件路径
 */
public class ShowBigImageActivity extends Activity {
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_acivity);
		imageView = (ImageView) findViewById(R.id.imag1);

		String path = getIntent().getStringExtra("img");
		if (path != null) {
			// 先读尺寸，按屏幕大小缩小后再解码，避免大图占满内存
			DisplayMetrics dm = getResources().getDisplayMetrics();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			int sample = 1;
			// The floor of 1 keeps the loop finite: a zero limit would make every halved size
			// satisfy >=.
			int maxWidth = Math.max(dm.widthPixels, 1);
			int maxHeight = Math.max(dm.heightPixels, 1);
			// For a 4000x3000 image on a 1080x1920 screen: 4000/2 = 2000 >= 1080 gives sample 2;
			// 4000/4 = 1000 and 3000/4 = 750 both fall below, so decoding is at 2000x1500.
			while (opts.outWidth / (sample * 2) >= maxWidth
					|| opts.outHeight / (sample * 2) >= maxHeight) {
				sample *= 2;
			}
			opts.inSampleSize = sample;
			opts.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
