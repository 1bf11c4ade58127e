/*
 * Shows the agreement page bundled in the app's assets in a WebView, started through showActivity
 * with no extras. It passes a handler with no cases of its own to the base class, reports the
 * pre-login service state, and turns restore off.
 */
package com.dorrivel.dorrivel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.webkit.WebView;

import com.dorrivel.dorrivel.util.DorrivelDebug;

public class AgreementActivity extends DorrivelActivityBase {

	private static final String TAG = "AgreementActivity";
	private WebView mAgreement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, mHandler);
		setContentView(R.layout.agreement);

		mAgreement = (WebView) findViewById(R.id.agreement_webview);
		mAgreement.loadUrl("file:///android_asset/" + "agreement.html");
	}

	/**
	 * Built as a field initializer, so it already exists when onCreate passes it to the base
	 * class; every message goes to CommonHandler.
	 */
	private CommonHandler mHandler = new CommonHandler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			default:
				break;
			}
		}
	};

	public static void showActivity(Context c) {
		Intent it = new Intent(c, AgreementActivity.class);
		c.startActivity(it);
	}

	@Override
	public byte getRestoreState() {
		return DorrivelService.STATE_PRELOGIN;
	}

	@Override
	public boolean isRestore() {
		DorrivelDebug.Log(TAG,"isRestore " + this);
		return false;
	}
}
