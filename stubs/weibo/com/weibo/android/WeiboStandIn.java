// Stand-in for the Weibo sign-in and share service; it is NOT the real Weibo SDK.
// No app key and no network: grants and shares live in this process's memory only.
package com.weibo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class WeiboStandIn {

	// lifetime of a granted token, in seconds
	public static final int TOKEN_LIFETIME = 7 * 24 * 3600;

	// outcome of authorize(); called on the UI thread
	public interface AuthListener {
		void onGranted(String token, int lifetimeSeconds);
		void onCancel();
		void onError(String reason);
	}

	// one accepted share
	public static final class Share {
		public final String text;
		public final String imagePath; // null for text only

		Share(String text, String imagePath) {
			this.text = text;
			this.imagePath = imagePath;
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	// token -> expiry in epoch milliseconds
	private static final Map<String, Long> sGrants = new HashMap<String, Long>();
	private static final List<Share> sShares = new ArrayList<Share>();

	private WeiboStandIn() {
	}

	// Asks the user to allow access; allowing grants a fresh random token.
	public static void authorize(Activity activity, final AuthListener listener) {
		try {
			new AlertDialog.Builder(activity)
					.setMessage("Allow this app to post to Weibo? (stand-in service)")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							listener.onGranted(grant(), TOKEN_LIFETIME);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							listener.onCancel();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							listener.onCancel();
						}
					})
					.show();
		} catch (RuntimeException e) {
			// e.g. the activity window is already gone
			listener.onError(String.valueOf(e));
		}
	}

	// Keeps the share if the token is granted and unexpired; returns false otherwise.
	public static synchronized boolean share(String token, String text, String imagePath) {
		Long expiry = sGrants.get(token);
		if (expiry == null || expiry.longValue() <= System.currentTimeMillis()) {
			return false;
		}
		sShares.add(new Share(text, imagePath));
		return true;
	}

	// accepted shares, oldest first
	public static synchronized List<Share> shares() {
		return new ArrayList<Share>(sShares);
	}

	private static synchronized String grant() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			sb.append(Integer.toHexString(0x100 + RANDOM.nextInt(256)).substring(1));
		}
		String token = sb.toString();
		sGrants.put(token, System.currentTimeMillis() + TOKEN_LIFETIME * 1000L);
		return token;
	}
}
