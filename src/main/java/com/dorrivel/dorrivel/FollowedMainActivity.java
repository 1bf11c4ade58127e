/*
 * Shows two child activities, a followed list and a home screen, as tabs in a TabHost run by a
 * LocalActivityManager, and switches between them with a 3D flip of the tab container. The chosen
 * tab is saved in DorrivelProfile under "defaultFollowedTab" (0 for followed, any other value for
 * home) and restored on create. On create the activity also sends a user-information request;
 * mHandler stores the reply in the profile and refreshes the title, which a
 * "BrodcastUserInformationRefresh" broadcast also refreshes. Lifecycle calls are passed on to the
 * local activity manager so the embedded tab activities follow the host.
 */
package com.dorrivel.dorrivel;

import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.ps.DorrivelPSGetUserInforReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetUserInforRsp;
import com.dorrivel.dorrivel.util.Rotate3d;
import com.dorrivel.dorrivel.util.Rotate3dAnimation;
import com.dorrivel.dorrivel.util.DorrivelDebug;

public class FollowedMainActivity extends DorrivelActivityBase{

    public static final String EXTRA_DEFAULT_TAB		= "DefaultTab";
	private static final String TAG						= "FollowedMainActivity";

	private TextView				mTitle				= null;
	private TabHost					mTabHost			= null;
	private Button					mSwitch				= null;
	private ViewGroup 				mContainer;
	private LocalActivityManager	mLocalActivityManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// mHandler is a field initializer, so it is already built when onCreate hands it to the
		// base class.
		super.onCreate(savedInstanceState, mHandler);
		setContentView(R.layout.followed_main);

		mTitle = (TextView) findViewById(R.id.followed_main_title);
		mTabHost = (TabHost) findViewById(R.id.followed_main_tabhost);
		mSwitch = (Button) findViewById(R.id.followed_main_switch);
		// This is the same view as mTabHost; it is kept as a ViewGroup because it is the view that
		// gets rotated.
		mContainer = (ViewGroup) findViewById(R.id.followed_main_tabhost);
		// Keeps drawing caches alive during animations so the flip does not rebuild them on every
		// frame.
		mContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);

		// The second argument puts the manager in single mode, so only one embedded activity is
		// resumed at a time; dispatchCreate must run before setup so the tabs can launch their
		// activities.
		mLocalActivityManager = new LocalActivityManager(this, true);
		mLocalActivityManager.dispatchCreate(savedInstanceState);
		mTabHost.setup(mLocalActivityManager);

		// FollowedViewActivity
		Intent itFollowed = new Intent(this, FollowedViewActivity.class);
		// The tag and the label are the same string; the tag is what later code compares with
		// getCurrentTabTag to tell which tab is shown.
		mTabHost.addTab(mTabHost.newTabSpec(getText(R.string.followed).toString())
				.setIndicator(getText(R.string.followed).toString()).setContent(itFollowed));

		// HomeActivity
		Intent itHome = new Intent(this, HomeActivity.class);
		mTabHost.addTab(mTabHost.newTabSpec(getText(R.string.home).toString())
				.setIndicator(getText(R.string.home).toString()).setContent(itHome));

		// Only 0 selects the followed tab; 1, or any other stored value, selects home.
		int defaultTab = DorrivelProfile.getInstance(this).getInt("defaultFollowedTab", 0);
		if (defaultTab == 0) {
			mTabHost.setCurrentTabByTag(getText(R.string.followed).toString());
			mSwitch.setBackgroundResource(R.drawable.button_title_bar_switch_wi_list);
		} else {
			mTabHost.setCurrentTabByTag(getText(R.string.home).toString());
			mSwitch.setBackgroundResource(R.drawable.button_title_bar_switch_grid);
		}

		updateTitle();

		// Posting queues the request on the UI thread, so it is sent after onCreate has returned
		// rather than during it.
		mTitle.post(new Runnable() {

			@Override
			public void run() {

				// Load user information from server
				sendMsgToServer(new DorrivelNetMsg(new DorrivelPSGetUserInforReq(), mActivityMessenger));
			}
		});

		// Register broadcast listener
		IntentFilter f = new IntentFilter();
		// Must match the action string tested in mBroadcastListener.onReceive exactly.
		f.addAction("BrodcastUserInformationRefresh");
		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity.
		registerReceiver(mBroadcastListener, f);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLocalActivityManager.dispatchResume();
	}

	@Override
	protected void onPause() {
		DorrivelActivityCommon.sendBroadcastFollowedStopShake(this);
		super.onPause();
		// isFinishing tells the manager whether the embedded activities should also finish.
		mLocalActivityManager.dispatchPause(isFinishing());
	}

	@Override
	protected void onStop() {
		DorrivelActivityCommon.sendBroadcastFollowedStopShake(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// Unregisters before the base class tears down, matching the registration in onCreate.
		unregisterReceiver(mBroadcastListener);

		super.onDestroy();
		mLocalActivityManager.dispatchDestroy(isFinishing());
	}

	/**
	 *	Title update
	 */
	private void updateTitle() {

		// The nickname is trimmed, so one made only of spaces falls back to the account name.
		String title = DorrivelProfile.getInstance(this).getString("profile_nick", "").trim();
		if (title.equals("")) {
			title = DorrivelProfile.getInstance(this).getString("account", "");
		}
		mTitle.setText(title);
	}

	/**
	 *	Switch button clicked
	 */
	public void onFollowedMainSwitchClick(View v) {

		DorrivelActivityCommon.sendBroadcastFollowedStopShake(this);

		String curTabTag = mTabHost.getCurrentTabTag();

		if (curTabTag.equals(getText(R.string.followed).toString())) {
			// Turns the container edge-on in opposite directions per tab: followed goes from 0 to
			// 90 and home from 0 to -90, and SwapViews then brings it back to flat from the
			// opposite side.
			Rotate3d.applyRotation(mContainer, new SwapViews(), 0, 90);
		} else {
			Rotate3d.applyRotation(mContainer, new SwapViews(), 0, -90);
		}
	}

	/**
	 *	Title button refresh clicked
	 */
	public void TitleButtonRefresh(View v) {

		DorrivelActivityCommon.sendBroadcastFollowedStopShake(this);

		String curTabTag = mTabHost.getCurrentTabTag();

		// Refreshes only the list on screen: subscribed enterprises on the followed tab, messages
		// on home.
		if (curTabTag.equals(getText(R.string.followed).toString())) {
			DorrivelActivityCommon.sendSubscribedEnterpriseRefreshBroadcast(this);
		} else {
			DorrivelActivityCommon.sendWiMessageRefreshBroadcast(this);
		}
	}

	/**
	 *	Check if this activity is the bottom root activity of activity group(Tab)
	 */
	@Override
	public boolean isMainTabItem(){

		DorrivelDebug.Log(TAG, "isMainTabItem " + this);
		return true;
	}

	/**
	 * Switches to the other tab, saves that choice as the default and starts the return rotation
	 * from edge-on to flat.
	 */
	private final class SwapViews implements Runnable {

		public SwapViews() {

		}

		public void run() {

			// The pivot is taken from the current size at run time, e.g. a 480 by 800 container
			// turns about (240, 400).
			final float centerX = mContainer.getWidth() / 2.0f;
			final float centerY = mContainer.getHeight() / 2.0f;
			Rotate3dAnimation rotation;

			String curTabTag = mTabHost.getCurrentTabTag();
			DorrivelDebug.Log(TAG, "SwapViews currentTag[" + curTabTag + "]");

			if (curTabTag.equals(getText(R.string.followed).toString())) {
				mTabHost.setCurrentTabByTag(getText(R.string.home).toString());
				mSwitch.setBackgroundResource(R.drawable.button_title_bar_switch_grid);
				// Saving 1 here makes the next onCreate open on the home tab.
				DorrivelProfile.getInstance(FollowedMainActivity.this).setInt("defaultFollowedTab", 1);

				rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, 310.0f, false);
			} else {
				mTabHost.setCurrentTabByTag(getText(R.string.followed).toString());
				mSwitch.setBackgroundResource(R.drawable.button_title_bar_switch_wi_list);
				DorrivelProfile.getInstance(FollowedMainActivity.this).setInt("defaultFollowedTab", 0);
				rotation = new Rotate3dAnimation(90, 0, centerX, centerY, 310.0f, false);
			}

			rotation.setDuration(500);
			// Keeps the end transform applied after the 500 ms animation ends, leaving the view
			// flat.
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());

			mContainer.startAnimation(rotation);
		}
	}

	private CommonHandler mHandler = new CommonHandler(){

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			// GET_USER_INFOR_RSP
			case DorrivelPSGetUserInforRsp.GET_USER_INFOR_RSP_AID:
			{
				DorrivelDebug.Log(TAG, "handleMessage GET_USER_INFOR_RSP");
				// A null response skips the profile writes, but the title is still refreshed from
				// what the profile already holds.
				DorrivelPSGetUserInforRsp userInforRsp = (DorrivelPSGetUserInforRsp) getUASfromDorrivelNetMsg(msg.obj);
				if(null != userInforRsp){
					DorrivelProfile profile = DorrivelProfile.getInstance(getApplicationContext());
					// Null strings are saved as empty, so updateTitle falls back to the account
					// name when no nickname was returned.
					profile.setString("profile_email", userInforRsp.getEmail() == null ? "" : userInforRsp.getEmail());
					profile.setString("profile_nick", userInforRsp.getNickname() == null ? "" : userInforRsp.getNickname());
					profile.setString("profile_birthday", userInforRsp.getBirthday() == null ? "" : userInforRsp.getBirthday());
					profile.setInt("profile_vocation", userInforRsp.getVocation());
					profile.setInt("profile_education", userInforRsp.getEducation());
					profile.setInt("profile_region", userInforRsp.getRegion());
					profile.setInt("profile_city", userInforRsp.getCity());
				}
				updateTitle();
			}
				break;

			}
		}
	};

	/** Broadcast receiver that refreshes the title when user information changes. */
	private BroadcastReceiver mBroadcastListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// User information refreshed notification
			if (action.equals("BrodcastUserInformationRefresh")) {
				updateTitle();
			}
		}
	};
}
