/*
 * Shares one LRU cache of decoded bitmaps keyed by file path across all ImageCache instances,
 * because the cache is static. It is sized in bytes, and least recently used bitmaps are dropped
 * when the limit is passed.
 */
package com.galbetor.hshome.chat;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 聊天图片的内存缓存，以图片路径为键。缓存是共用的，DSAplication每次new出来的实例都读写同一份。
 */
public class ImageCache {
	// 最多占用八分之一的可用内存
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// The cost is the bitmap's pixel bytes; for example 400 bytes per row times 75 rows is
			// 30000.
			return value.getRowBytes() * value.getHeight();
		}
	};

	public Bitmap get(String path) {
		if (path == null) {
			return null;
		}
		// Returns null for a path never cached or one already evicted.
		return CACHE.get(path);
	}

	public void put(String path, Bitmap bitmap) {
		// 解码失败的图片(null)不缓存
		if (path != null && bitmap != null) {
			CACHE.put(path, bitmap);
		}
	}
}
