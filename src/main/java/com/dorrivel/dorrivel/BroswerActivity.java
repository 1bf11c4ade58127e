/*
 * Shows a web page named by the BroswerURL extra inside a WebView with JavaScript, DOM storage,
 * plugins and zoom turned on. Links open in the same view, page progress drives the activity's
 * progress bar, and Back walks the page history before leaving. The WebView's own pause and resume
 * are called by reflection in step with the activity, and the view is torn down before the
 * activity is destroyed.
 */
package com.dorrivel.dorrivel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BroswerActivity extends DorrivelActivityBase {

	private static final String TAG = "BroswerActivity";

	public static final String EXTRA_BROSWER_URL = "BroswerURL";

	private WebView mWebView;
	private String mUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, mHandler);
		setContentView(R.layout.broswer);

		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		// Set by showActivity, which always puts this extra.
		mUrl = extras.getString(EXTRA_BROSWER_URL);
		if(!mUrl.startsWith("http"))
			mUrl = "http://"+ mUrl;
		DorrivelDebug.Log(TAG, "onCreate mUrl[" + mUrl + "]");

		mWebView = (WebView) findViewById(R.id.broswer_webview);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		// for flash plugin
		webSettings.setPluginsEnabled(true);
		// auto resize webview
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// enable pinch zoom
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);

		// set webview callback
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				DorrivelDebug.Log(TAG, "onReceivedError description[" + description + "]");
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				DorrivelDebug.Log(TAG, "onProgressChanged progress[" + progress + "]");
				// WebView progress runs from 0 to 100 while the activity bar runs from 0 to 10000,
				// so 50 percent becomes 5000.
				BroswerActivity.this.setProgress(progress * 100);
			}

			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				DorrivelDebug.Log(TAG, "onConsoleMessage message[" + message + "]");
				super.onConsoleMessage(message, lineNumber, sourceID);
			}
		});
		mWebView.loadUrl(mUrl);
	}

	@Override
	protected void onPause() {
		DorrivelDebug.Log(TAG, "onPause");
		super.onPause();
		callHiddenWebViewMethod("onPause");
	}

	@Override
	protected void onResume() {
		DorrivelDebug.Log(TAG, "onResume");
		super.onResume();
		callHiddenWebViewMethod("onResume");
	}

	// invokes a WebView method by name via reflection, logging any failure
	private void callHiddenWebViewMethod(String name) {
		if (null != mWebView) {
			try {
				// getMethod finds only public methods, inherited ones included, and here only
				// those that take no arguments.
				Method method = WebView.class.getMethod(name);
				method.invoke(mWebView);
			} catch (NoSuchMethodException e) {
				DorrivelDebug.Log(TAG, e.toString());
			} catch (IllegalAccessException e) {
				DorrivelDebug.Log(TAG, e.toString());
			} catch (InvocationTargetException e) {
				DorrivelDebug.Log(TAG, e.toString());
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Loading is stopped and the view destroyed before super.onDestroy runs, while the view is
		// still attached.
		mWebView.setVisibility(View.GONE);
		mWebView.clearAnimation();
		mWebView.clearHistory();
		mWebView.clearView();
		mWebView.clearCache(true);
		mWebView.freeMemory();
		mWebView.stopLoading();
		mWebView.destroy();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up
		// to the default system behavior
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Exists before onCreate runs because it is a field initializer, and it adds no message cases
	 * of its own.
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

	/**
	 * The URL may lack a scheme, since onCreate adds one.
	 */
	public static void showActivity(Context c, String url) {
		Intent it = new Intent(c, BroswerActivity.class);
		it.putExtra(EXTRA_BROSWER_URL, url);
		c.startActivity(it);
	}
}
