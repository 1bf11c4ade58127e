package com.dorrivel.dorrivel.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorrivel.dorrivel.R;
import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.weibo.android.WeiboStandIn;

/**
 * Weibo binding (OAuth) and sharing. The token and its absolute expiry (epoch seconds) are kept
 * in DorrivelProfile; the outcome of a binding is broadcast to the app.
 */
public class SinaWeiboUtil {
	private static final String TAG = "SinaWeiboUtil";

	private static SinaWeiboUtil mInstance = null;
	// application context, so the singleton holds no activity
	private Context mContext;
	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	private SinaWeiboUtil(Context context) {
		mContext = context.getApplicationContext();
	}

	// single instance getter
	public static synchronized SinaWeiboUtil getSinaWeiboUtilInstance(Activity activity, Context context) {
		if (mInstance == null) {
			mInstance = new SinaWeiboUtil(context);
		}
		return mInstance;
	}

	// 微博授权：成功保存token及过期时间，并广播结果
	public void weiboOauthProcess(Activity activity) {
		DorrivelDebug.Log(TAG, "weiboOauthProcess");
		WeiboStandIn.authorize(activity, new WeiboStandIn.AuthListener() {
			public void onGranted(String token, int lifetimeSeconds) {
				DorrivelDebug.Log(TAG, "granted, lifetime " + lifetimeSeconds);
				// stored expiry is absolute: now + lifetime
				int expires = (int) (System.currentTimeMillis() / 1000L) + lifetimeSeconds;
				DorrivelProfile profile = DorrivelProfile.getInstance(mContext);
				profile.setString(DorrivelProfile.WEIBO_ACCESSTOKEN, token);
				profile.setInt(DorrivelProfile.WEIBO_ACCESSTOKEN_EXPIRES, expires);
				toast(R.string.weibo_bound_success);
				broadcast("grant_success");
			}

			public void onCancel() {
				DorrivelDebug.Log(TAG, "grant cancelled");
				toast(R.string.weibo_grant_cancel);
				broadcast("cancel_grant");
			}

			public void onError(String reason) {
				DorrivelDebug.Log(TAG, "grant failed: " + reason);
				toast(R.string.weibo_auth_error);
				broadcast("grant_failed");
			}
		});
	}

	// Runs on the caller's worker thread; imagePath may be null for text only.
	public void shareToSinaWeibo(String imagePath, String content) {
		String token = DorrivelProfile.getInstance(mContext).getString(DorrivelProfile.WEIBO_ACCESSTOKEN, "");
		String text = TextUtils.isEmpty(content) ? mContext.getString(R.string.weibo_default_status) : content;
		boolean shared = WeiboStandIn.share(token, text, imagePath);
		DorrivelDebug.Log(TAG, "shareToSinaWeibo image " + imagePath + " shared " + shared);
		toast(shared ? R.string.share_sucess : R.string.share_failed);
	}

	// 取消微博绑定
	public static void cancelWeiboBound(Context context) {
		DorrivelDebug.Log(TAG, "cancelWeiboBound");
		DorrivelProfile profile = DorrivelProfile.getInstance(context);
		profile.setInt(DorrivelProfile.WEIBO_ACCESSTOKEN_EXPIRES, 0);
		profile.setString(DorrivelProfile.WEIBO_ACCESSTOKEN, "");
	}

	private void broadcast(String action) {
		Intent intent = new Intent(action);
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

	// toasts always go through the main looper
	private void toast(final int resId) {
		mMainHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
