package com.dorrivel.dorrivel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Two-level bitmap cache: an in-memory LRU in front of one PNG file per key in
 * getCacheDir()/uniqueName. Keys may be URLs, so file names are the MD5 of the key.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";

	private final LruCache<String, Bitmap> mMemCache;
	private final File mDiskDir;
	private final Object mDiskLock = new Object();

	private ImageCache(File diskDir) {
		mDiskDir = diskDir;
		mDiskDir.mkdirs();
		// An eighth of the heap, counted in bytes
		mMemCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public static ImageCache findOrCreateCache(Context context, String uniqueName) {
		return new ImageCache(new File(context.getCacheDir(), uniqueName));
	}

	public Bitmap getBitmapFromMemCache(String key) {
		Bitmap bitmap = mMemCache.get(key);
		// Some callers recycle the bitmaps they were given; those are dropped so the disk copy is used
		if (bitmap != null && bitmap.isRecycled()) {
			mMemCache.remove(key);
			bitmap = null;
		}
		return bitmap;
	}

	public Bitmap getBitmapFromDiskCache(String key) {
		File file = getFile(key);
		if (!file.exists())
			return null;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap != null)
			mMemCache.put(key, bitmap);
		return bitmap;
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		mMemCache.put(key, bitmap);
		synchronized (mDiskLock) {
			File file = getFile(key);
			if (file.exists())
				return;
			// Written under a temporary name and renamed, so readers never see a partial file
			File tmp = new File(mDiskDir, file.getName() + ".tmp");
			try {
				FileOutputStream out = new FileOutputStream(tmp);
				try {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				} finally {
					out.close();
				}
				tmp.renameTo(file);
			} catch (Exception e) {
				DorrivelDebug.Log(TAG, "addBitmapToCache " + e);
				tmp.delete();
			}
		}
	}

	public void removeFromCache(String key) {
		mMemCache.remove(key);
		synchronized (mDiskLock) {
			getFile(key).delete();
		}
	}

	public void clearCaches() {
		mMemCache.evictAll();
		synchronized (mDiskLock) {
			File[] files = mDiskDir.listFiles();
			if (files != null) {
				for (File f : files)
					f.delete();
			}
		}
	}

	private File getFile(String key) {
		return new File(mDiskDir, DorrivelMD5Encode.MD5EncodeProcess(key));
	}
}
