/*
 * Loads enterprise logos and content images on a cached thread pool and hands each result back to
 * the calling thread through a Handler, answering at once from the image cache's memory and disk
 * tiers when it can. Callers get a drawable immediately on a cache hit, or null now and a callback
 * later. Two controls gate the workers: lockLoadData pauses them, and setLoadLimit sets an
 * inclusive window of list positions outside which a request waits. Enterprise names and logo URLs
 * sit in a shared map that must hold an id's entry before its logo is fetched, and one instance
 * and image cache serve the whole process.
 */
package com.dorrivel.dorrivel;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct;
import com.dorrivel.dorrivel.sys.DorrivelStruct;
import com.dorrivel.dorrivel.util.ImageCache;
import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncDataLoader {

	public static final String WEB_URL_HEADER = "http://";
	public static final String VEDIO_TAG_PREFIX="Vedio";
	private static final String TAG = AsyncDataLoader.class.getSimpleName();

	/**
	 * Created on the first getAsyncLoaderInstance call, and the Context given then is the one kept
	 * for resources, the content resolver and the image server address.
	 */
	private static AsyncDataLoader mAsyncDataLoaderInstance = null;
	private static ImageCache mImageCache = null;
	private String mImageServerAddress = null;
	/**
	 * Enterprise id strings whose logo load has been submitted; removeLogoImageCache and
	 * deleteLogoImageSoftReference also drop keys from it.
	 */
	private HashMap<String, Object> mEnterpriseIdMap = new HashMap<String, Object>();
	/**
	 * Content image URLs with a submitted load, each mapped to true.
	 */
	private HashMap<String, Object> mContentImageMap = new HashMap<String, Object>();
	// Read by the pool's workers while the UI thread fills and clears it.
	private Map<String, DorrivelStruct.EnterpriseNameAndLogoURL> mNameAndUrlMap = Collections.synchronizedMap(new HashMap<String, DorrivelStruct.EnterpriseNameAndLogoURL>());
	private Context mContext = null;
	/**
	 * Inclusive range of list positions allowed to load now, set by setLoadLimit and read by
	 * workers on pool threads.
	 */
	private volatile int mStartPos = 0, mEndPos = 0;
	/**
	 * Monitors that enterprise-logo workers and content-image workers each wait on and are woken
	 * through.
	 */
	private Object mEnterpriseLock = new Object();
	private Object mContentLock = new Object();
	/**
	 * While false, workers that reach their wait block stay parked until unlockLoadData sets it
	 * back.
	 */
	private volatile boolean mAllowLoadData = true;
	/**
	 * A cached pool adds a thread whenever none is idle, so each parked worker keeps its own
	 * thread while it waits.
	 */
	private ExecutorService executorService = Executors.newCachedThreadPool();

	private AsyncDataLoader(Context c) {
		mContext = c;
		mImageServerAddress = DorrivelActivityCommon.getImageServerAddress(mContext);
	}

	/**
	 * Later calls return the same instance and ignore their Context argument.
	 */
	public static AsyncDataLoader getAsyncLoaderInstance(Context c) {
		if (null == mAsyncDataLoaderInstance) {
			mAsyncDataLoaderInstance = new AsyncDataLoader(c);
			mImageCache = ImageCache.findOrCreateCache(c, "dorrivel_imagecaches");
		}
		return mAsyncDataLoaderInstance;
	}

	public static ImageCache getImageCache() {
		return mImageCache;
	}

	public String getImageServerAddress() {
		return mImageServerAddress;
	}

	/**
	 * Only blocks workers that have not yet passed their wait check; a worker already downloading
	 * finishes.
	 */
	public void lockLoadData() {
		mAllowLoadData = false;
		DorrivelDebug.Log(TAG, "mAllowLoadData --- false");
	}

	/**
	 * The flag is set before the notifies so woken workers see true and leave their while loop.
	 * Both locks are notified because each kind of worker waits on its own.
	 */
	public void unlockLoadData() {
		mAllowLoadData = true;
		DorrivelDebug.Log(TAG, "mAllowLoadData --- true");
		synchronized (mEnterpriseLock) {
			mEnterpriseLock.notifyAll();
		}
		synchronized (mContentLock) {
			mContentLock.notifyAll();
		}
	}

	/**
	 * Both ends are inclusive: with start 10 and end 20, positions 10 through 20 load at once and
	 * position 21 waits.
	 */
	public void setLoadLimit(int start, int end) {
		DorrivelDebug.Log(TAG, "start : " + start + ", " + "end : " + end);
		mStartPos = start;
		mEndPos = end;
	}

	/**
	 * Looks in memory first, then on disk, and returns null if neither holds the key; nothing is
	 * fetched.
	 */
	public Drawable getDrawableSoftReference(String url) {
		Bitmap bm;
		Drawable d = null;
		bm = mImageCache.getBitmapFromMemCache(url);
		if (bm == null)
			bm = mImageCache.getBitmapFromDiskCache(url);
		if (bm != null)
			d = new BitmapDrawable(mContext.getResources(), bm);
		return d;
	}

	/**
	 * Uses the same two-tier lookup as getDrawableSoftReference, so a bitmap already cached is not
	 * added again.
	 */
	private boolean isNotInImageCache(String url) {
		Bitmap bm;
		bm = mImageCache.getBitmapFromMemCache(url);
		if (bm == null)
			bm = mImageCache.getBitmapFromDiskCache(url);
		if (bm != null)
			return false;
		else
			return true;
	}

	/**
	 * Keeps the first entry for an id, and a later call with the same id changes nothing, so a
	 * changed URL needs removeLogoImageCache first.
	 */
	public void addNameAndUrlInDB(Integer id, String name, String url, String logopath) {
		if (!mNameAndUrlMap.containsKey(id.toString())) {
			DorrivelStruct.EnterpriseNameAndLogoURL enterpriseNameAndLogoURL = new DorrivelStruct.EnterpriseNameAndLogoURL();
			enterpriseNameAndLogoURL.name = name;
			enterpriseNameAndLogoURL.logoUrl = url;
			enterpriseNameAndLogoURL.logoPath = logopath;
			mNameAndUrlMap.put(id.toString(), enterpriseNameAndLogoURL);
		}
	}

	/**
	 * Served from the map when present. Otherwise the first matching Enterprise row is read,
	 * cached in the map and returned, or null comes back when no row matches. The position is only
	 * logged.
	 */
	public DorrivelStruct.EnterpriseNameAndLogoURL getEnterpriseNameByID(Integer id, int position) {
		DorrivelDebug.Log(TAG, "getEnterpriseNameByID : " + position);
		DorrivelStruct.EnterpriseNameAndLogoURL enterpriseNameAndLogoURL = null;
		if (mNameAndUrlMap.containsKey(id.toString())) {
			enterpriseNameAndLogoURL = mNameAndUrlMap.get(id.toString());
		} else {
			ContentResolver resolver = mContext.getContentResolver();
			String[] columns = { "Enterprise.*" };
			// The id goes straight into the selection text, so id 7 gives
			// Enterprise.[EnterpriseId]=7.
			String selection = "Enterprise.[EnterpriseId]" + "=" + id.toString();
			Cursor c = resolver.query(DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI, columns, selection, null, null);

			if (c.getCount() > 0) {
				c.moveToFirst();
				enterpriseNameAndLogoURL = new DorrivelStruct.EnterpriseNameAndLogoURL();
				enterpriseNameAndLogoURL.name = c.getString(c.getColumnIndex("ServerName"));
				enterpriseNameAndLogoURL.logoUrl = c.getString(c.getColumnIndex("LogoUrl"));
				enterpriseNameAndLogoURL.logoPath = c.getString(c.getColumnIndex("LogoImage"));
				c.close();
				mNameAndUrlMap.put(id.toString(), enterpriseNameAndLogoURL);
			} else
				c.close();
		}

		return enterpriseNameAndLogoURL;
	}

	/**
	 * Drops every cached trace of the id, so the next loadImageAndText or getEnterpriseNameByID
	 * reads fresh data.
	 */
	public void removeLogoImageCache(Integer id) {
		final String keyString = id.toString();
		if (mEnterpriseIdMap != null) {
			mEnterpriseIdMap.remove(keyString);
		}
		if (mNameAndUrlMap != null) {
			mNameAndUrlMap.remove(keyString);
		}
		if (mImageCache != null) {
			mImageCache.removeFromCache(keyString);
		}
	}

	/**
	 * Returns a drawable at once from the memory or disk cache keyed by the id string. Otherwise
	 * it submits a worker and returns null, and the callback later gets the result, which may
	 * itself be null.
	 */
	public Drawable loadImageAndText(final int position, final Integer id, final Drawable defaultImage,
			final LoadTextAndImageCallBack cb) {
		BitmapDrawable drawable = null;
		// Created on the calling thread, so the callback runs on that thread's looper, and the
		// calling thread needs a Looper, as the UI thread has.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				cb.loadTextAndImageFinished((Drawable) msg.obj, id);
			}
		};
		final String keyString = id.toString();
		Bitmap bm = mImageCache.getBitmapFromMemCache(keyString);
		if (bm != null) {
			drawable = new BitmapDrawable(mContext.getResources(), bm);
		} else {
			bm = mImageCache.getBitmapFromDiskCache(keyString);
			if (bm != null) {
				drawable = new BitmapDrawable(mContext.getResources(), bm);
			} else {
				mEnterpriseIdMap.remove(keyString);
				final boolean needWaiting;
				// A negative position skips the window check and never waits for a scroll; with
				// start 0, end 9 and position 15 the request waits.
				if ((position < 0) || (mStartPos <= position && position <= mEndPos))
					needWaiting = false;
				else {
					needWaiting = true;
					DorrivelDebug.Log(TAG, "position : " + position + ", mStartPos : " + mStartPos + ", mEndPos : " + mEndPos);
				}
				if (!mEnterpriseIdMap.containsKey(keyString)) {
					DorrivelDebug.Log(TAG, "loadImageAndText id : " + id);
					mEnterpriseIdMap.put(keyString, id);
					executorService.submit(new Runnable() {
						public void run() {
							// Both are checked again under the lock. A position still outside the
							// limit waits for one notifyAll, from unlockLoadData or another finished
							// load; then the worker waits for as long as loading is locked.
							if (!mAllowLoadData || needWaiting) {
								synchronized (mEnterpriseLock) {
									try {
										DorrivelDebug.Log(TAG, "loadImageAndText wait : thread id = " + Thread.currentThread().getId());
										if (needWaiting && (position < mStartPos || mEndPos < position))
											mEnterpriseLock.wait();
										while (!mAllowLoadData)
											mEnterpriseLock.wait();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							DorrivelDebug.Log(TAG, "loadImageAndText execute : thread id = " + Thread.currentThread().getId());
							// Expects an entry for this id already added through addNameAndUrlInDB
							// or getEnterpriseNameByID.
							String url = mNameAndUrlMap.get(id.toString()).logoUrl;
							if (!DorrivelUtil.isNullString(url)) {
								// A URL with a slash goes through genImageName, while a bare file
								// name gets the mid prefix, so logo.png becomes midlogo.png.
								if (url.contains("/")) {
									url = DorrivelUtil.genImageName(url, 3);
								} else {
									url = "mid" + url;
								}
							}
							Drawable drawable = null;
							if (!DorrivelUtil.isNullString(url)) {
								// A stored local logo file is used before the network. An empty
								// path, or a path whose file is gone, falls back to downloading.
								if (DorrivelUtil.isNullString(mNameAndUrlMap.get(id.toString()).logoPath)) {
									drawable = loadImageFromURL(id.toString(), url);
								} else {
									File logoImage = new File(mNameAndUrlMap.get(id.toString()).logoPath);
									if (logoImage.exists()) {
										drawable = Drawable.createFromPath(mNameAndUrlMap.get(id.toString()).logoPath);
									} else
										drawable = loadImageFromURL(id.toString(), url);
								}
							}

							// Cached under the id string, the same key the fast path reads at the
							// top of the method.
							if ((drawable != null) && isNotInImageCache(id.toString()))
								mImageCache.addBitmapToCache(id.toString(), ((BitmapDrawable) drawable).getBitmap());

							Message msg = handler.obtainMessage(0, drawable);
							handler.sendMessage(msg);
							// Wakes any worker parked on this lock so it checks the window and the
							// load flag again.
							synchronized (mEnterpriseLock) {
								mEnterpriseLock.notifyAll();
							}
						}
					});
				} else {
					DorrivelDebug.Log(TAG, "loadImageAndText mIsLoaded = true && position = " + position + ", id : " + id);
				}
			}
		}
		return drawable;
	}

	/**
	 * Same flow as loadImageAndText but keyed by the image URL. A failed download sends
	 * defaultImage, which is not cached. A null URL submits a worker that loads nothing and sends
	 * no callback.
	 */
	public Drawable loadImage(final int position, final String url,final String vedioUrl, final Drawable defaultImage,
			final LoadImageCallback cb) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The callback key sets video thumbnails apart from plain images. With a video URL
				// and an absolute image URL it is Vedio plus the video URL; otherwise it is the
				// server address plus the image URL.
				if(!DorrivelUtil.isNullString(vedioUrl)&&url.startsWith(WEB_URL_HEADER))
					cb.loadImageFinished((Drawable) msg.obj, VEDIO_TAG_PREFIX+vedioUrl);
				else
					cb.loadImageFinished((Drawable) msg.obj, mImageServerAddress + url);
			}
		};
		Drawable drawable = null;
		Bitmap bm = mImageCache.getBitmapFromMemCache(url);
		if (bm != null) {
			drawable = new BitmapDrawable(mContext.getResources(), bm);
		} else {
			bm = mImageCache.getBitmapFromDiskCache(url);
			if (bm != null) {
				drawable = new BitmapDrawable(mContext.getResources(), bm);
			} else {
				mContentImageMap.remove(url);
				if (null != url) {
					if (mContentImageMap.containsKey(url)) {
						DorrivelDebug.Log(TAG, "loadImage mIsLoaded = true && position = " + position + ", url : " + url);
						return null;
					}
					mContentImageMap.put(url, true);
				}
				final boolean needWaiting;
				if ((position < 0) || (mStartPos <= position && position <= mEndPos))
					needWaiting = false;
				else {
					needWaiting = true;
					DorrivelDebug.Log(TAG, "image---position : " + position + ", mStartPos : " + mStartPos + ", mEndPos : " + mEndPos);
				}
				executorService.submit(new Runnable() {
					public void run() {
						// Waits as loadImageAndText does.
						if (!mAllowLoadData || needWaiting) {
							synchronized (mContentLock) {
								try {
									DorrivelDebug.Log(TAG, "loadImage wait : thread id = " + Thread.currentThread().getId());
									if (needWaiting && (position < mStartPos || mEndPos < position))
										mContentLock.wait();
									while (!mAllowLoadData)
										mContentLock.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						DorrivelDebug.Log(TAG, "loadImage execute : thread id = " + Thread.currentThread().getId());
						if (null != url) {
							Drawable drawable = loadImageFromURL(null, url);
							if (drawable == null)
								drawable = defaultImage;
							else {
								if (isNotInImageCache(url))
									mImageCache.addBitmapToCache(url, ((BitmapDrawable) drawable).getBitmap());
							}
							Message msg = handler.obtainMessage(0, drawable);
							handler.sendMessage(msg);
							synchronized (mContentLock) {
								mContentLock.notifyAll();
							}
						}
					}
				});
			}
		}
		return drawable;
	}

	/**
	 * Returns null for an empty URL, one without a dot, or a failed download. A relative URL gets
	 * the image server address in front. A non-null key marks an enterprise logo, which gets
	 * rounded corners of radius 6 while the original bitmap is recycled; otherwise the bitmap is
	 * wrapped as is.
	 */
	public Drawable loadImageFromURL(String keyString, String url) {
		BitmapDrawable drawable = null;

		if (!DorrivelUtil.isNullString(url)) {
			if (url.contains(".")) {
				if (!url.startsWith(WEB_URL_HEADER))
					url = mImageServerAddress + url;
				Bitmap bm = DorrivelUtil.loadImageFromURL(url);
				if (bm != null) {
					if (keyString != null) {
						Bitmap logo = DorrivelUtil.getRoundedCornerBitmap(bm, 6.0f);
						if (!bm.isRecycled())
							bm.recycle();
						if (logo != null)
							drawable = new BitmapDrawable(mContext.getResources(), logo);
					} else {
						drawable = new BitmapDrawable(mContext.getResources(), bm);
					}
				}
			}
		}
		return drawable;
	}

	public interface LoadTextAndImageCallBack {
		void loadTextAndImageFinished(Drawable d, Integer enterpriseId);
	}

	public interface LoadImageCallback {
		void loadImageFinished(Drawable imageDrawable, String url);
	}

	/**
	 * For each enterprise, scans the subscribed rows. When the ids match but the stored logo URL
	 * differs from the incoming one, the id's cached logo and map entries are dropped so the new
	 * logo is fetched next time.
	 */
	public void deleteLogoImageSoftReference(DorrivelPSStruct.WIEnterprise[] enterpriseList) {
		ContentResolver resolver = mContext.getContentResolver();
		String[] columns = { "Enterprise.*" };
		String selection = "Subscribed" + "=" + 1;
		Cursor c = resolver.query(DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI, columns, selection, null, null);

		if (c.getCount() > 0) {
			String keyString;
			DorrivelDebug.Log(TAG, "deleteLogoImageSoftReference");
			for (DorrivelPSStruct.WIEnterprise e : enterpriseList) {
				while (c.moveToNext()) {
					if (e.mEnterpriseId == c.getInt(c.getColumnIndex("EnterpriseId"))) {
						if (!e.mLogoUrl.equals(c.getString(c.getColumnIndex("LogoUrl")))) {
							if (mImageCache != null) {
								keyString = Integer.valueOf(e.mEnterpriseId).toString();
								mImageCache.removeFromCache(keyString);
							}
							if (mEnterpriseIdMap.containsKey(Integer.valueOf(e.mEnterpriseId).toString())) {
								mEnterpriseIdMap.remove(Integer.valueOf(e.mEnterpriseId).toString());
							}
							if (mNameAndUrlMap != null) {
								mNameAndUrlMap.remove(Integer.valueOf(e.mEnterpriseId).toString());
							}
							// Stops the scan for this enterprise once its stale logo is cleared.
							break;
						}
					}
				}
				// Rewinds to before the first row so the next enterprise's moveToNext loop starts
				// again from row one.
				c.moveToPosition(-1);
			}
			c.close();
		} else
			c.close();
	}
}
