package com.dorrivel.dorrivel.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Static helpers shared by the screens: strings, time text, images, files and the favorite count.
 */
public class DorrivelUtil {
	private static final String TAG = "DorrivelUtil";

	// Local favorite limit. The server enforces its own limit and answers -9 when it is reached.
	private static final int MAX_FAVORITE_COUNT = 100;

	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	// Current number of favorited messages, seeded at login.
	private static int mFavoriteCount = 0;

	// Downloaded content images, keyed by full URL.
	private static HashMap<String, SoftReference<Bitmap>> mContentImageMap = new HashMap<String, SoftReference<Bitmap>>();

	// 字符串为null或空串时返回true
	public static boolean isNullString(String str) {
		return str == null || str.length() == 0;
	}

	// 返回图片指定尺寸版本的路径：在最后一个"/"之后的文件名前插入尺寸前缀。
	// 1 = original (no prefix), 3 = "mid" (logo), 7 = "l_" (list/preview picture: the list's
	// "view original" drops "l_" again). Example: ("a/b.jpg", 3) -> "a/midb.jpg", ("b.jpg", 7) -> "l_b.jpg".
	public static String genImageName(String url, int sizeType) {
		String prefix;
		switch (sizeType) {
		case 3:
			prefix = "mid";
			break;
		case 7:
			prefix = "l_";
			break;
		default:
			prefix = "";
			break;
		}
		int nameStart = url.lastIndexOf("/") + 1;
		return url.substring(0, nameStart) + prefix + url.substring(nameStart);
	}

	// 下载并解码图片（阻塞，勿在UI线程调用），失败返回null
	public static Bitmap loadImageFromURL(String url) {
		Bitmap bitmap = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} else {
				DorrivelDebug.Log(TAG, "loadImageFromURL responseCode[" + responseCode + "] url[" + url + "]");
			}
		} catch (Throwable e) {
			DorrivelDebug.Log(TAG, "loadImageFromURL url[" + url + "] " + e.toString());
			bitmap = null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bitmap;
	}

	// 返回一张新的圆角位图（原图不变，可由调用方回收）
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	// 将时间戳（秒）转为相对时间文字；时间戳<=0时返回null
	// Texts: "just now" under a minute (or in the future), "N min ago", "N h ago", "N d ago" under 30 days,
	// then the date as "yyyy-MM-dd".
	public static String getTimeDiffrence(int time) {
		if (time <= 0) {
			return null;
		}
		long diff = System.currentTimeMillis() / 1000 - time;
		if (diff < 60) {
			return "just now";
		} else if (diff < 3600) {
			return (diff / 60) + " min ago";
		} else if (diff < 86400) {
			return (diff / 3600) + " h ago";
		} else if (diff < 30 * 86400) {
			return (diff / 86400) + " d ago";
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time * 1000L));
	}

	// 将时间戳（秒）转为日期文字 "yyyy-MM-dd HH:mm"
	public static String getDateString(int time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time * 1000L));
	}

	// 当前时间是否已到开始时间（秒）
	public static boolean isTimeStart(int startTime) {
		return System.currentTimeMillis() / 1000 >= startTime;
	}

	// 当前时间是否已过结束时间（秒）
	public static boolean isTimeExpired(int endTime) {
		return System.currentTimeMillis() / 1000 > endTime;
	}

	// 返回当前时间文字 "yyyy-MM-dd HH:mm"，用于下拉刷新的更新时间
	public static String updateTimeString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	// 返回图片Uri对应的文件路径：file Uri直接取路径，content Uri查询MediaStore的DATA列
	public static String getImageFilePathFromUri(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		DorrivelDebug.Log(TAG, "getImageFilePathFromUri uri[" + uri + "] path[" + path + "]");
		return path;
	}

	// 根据inJustDecodeBounds得到的尺寸计算采样率（2的幂，>=1）
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	// 复制文件，源文件不存在时返回false
	public static boolean copyFileTo(String src, String dst) throws IOException {
		File srcFile = new File(src);
		if (!srcFile.isFile()) {
			return false;
		}
		InputStream in = new FileInputStream(srcFile);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return true;
	}

	// 读取流的全部数据，读取失败返回null
	public static byte[] getBytes(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			DorrivelDebug.Log(TAG, "getBytes " + e.toString());
			return null;
		}
		return out.toByteArray();
	}

	// 计算数据的CRC32
	public static long Crc32(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}

	// 是否为合法的邮箱地址
	public static boolean isEmail(String email) {
		return EMAIL_PATTERN.matcher(email).matches();
	}

	// 按所有行的高度之和（加分割线）设定ListView高度
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	// 按图片尺寸设定预览ImageView的大小：保持宽高比，最长边不超过屏幕宽度的一半
	public static void initImageSetting(Drawable drawable, ImageView imageView, Display display) {
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int maxSide = metrics.widthPixels / 2;
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		if (width > maxSide || height > maxSide) {
			float scale = (float) maxSide / Math.max(width, height);
			width = Math.round(width * scale);
			height = Math.round(height * scale);
		}
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.width = width;
		params.height = height;
		imageView.setLayoutParams(params);
	}

	// 从assets解码图片，失败返回null
	public static Bitmap decodeBitmapFromAssets(Context context, String fileName) {
		Bitmap bitmap = null;
		try {
			InputStream in = context.getAssets().open(fileName);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Throwable e) {
			DorrivelDebug.Log(TAG, "decodeBitmapFromAssets fileName[" + fileName + "] " + e.toString());
		}
		return bitmap;
	}

	// 从软引用缓存取内容图片，没有则返回null
	public static Bitmap getContentImageSoftReference(String key) {
		synchronized (mContentImageMap) {
			SoftReference<Bitmap> ref = mContentImageMap.get(key);
			return ref == null ? null : ref.get();
		}
	}

	// 将内容图片加入软引用缓存；bitmap为null（下载失败）时不缓存
	public static void addContentImageSoftReference(String key, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		synchronized (mContentImageMap) {
			mContentImageMap.put(key, new SoftReference<Bitmap>(bitmap));
		}
	}

	// 设定当前收藏数
	public static void setCurrentFavoriteCount(int count) {
		mFavoriteCount = count;
	}

	// 收藏数加1
	public static void favoriteCountIncrecement() {
		mFavoriteCount++;
	}

	// 收藏数减1
	public static void favoriteCountDecrement() {
		mFavoriteCount--;
	}

	// 收藏数未达上限时可以添加收藏
	public static boolean isCanAddFavorite() {
		return mFavoriteCount < MAX_FAVORITE_COUNT;
	}
}
