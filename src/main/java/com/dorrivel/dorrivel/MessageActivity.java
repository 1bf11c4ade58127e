/*
 * Shows the message tab's two sub-screens, system messages and comments that reply to the user,
 * both embedded through a LocalActivityManager. A radio group picks between them, and its checked
 * button selects the matching TabHost tag. The activity also owns the static unread system-message
 * counter that MainTabActivity increments and reads for its badge; the counter is cleared when
 * this screen is created or resumed. A broadcast lets other code select either sub-tab.
 */
package com.dorrivel.dorrivel;

import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.dorrivel.dorrivel.util.DorrivelDebug;

public class MessageActivity extends DorrivelActivityBase {
	private static final String TAG = "MessageActivity";
	public static final String EXTRA_DEFAULT_TAB = "DefaultTab";
	private RadioGroup mRadioGroup;
	
	private TabHost mTabHost;
	private LocalActivityManager mLocalActivityManager;
	/**
	 * Holds a radio button id, not an index; onCreate replaces it with EXTRA_DEFAULT_TAB when the
	 * starting intent carries extras.
	 */
	private int mDefaultTab = R.id.message_radio_system_message;
	/**
	 * Set at the end of onCreate so the onResume that follows skips a second reset of the counter
	 * that onCreate already cleared.
	 */
	private boolean mIsOnCreate = false;
	
	/**
	 * Static and shared with MainTabActivity, which increments it for notices that arrive while
	 * another main tab is showing.
	 */
	public static int mNewSystemMessageCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,mHandler);
		setContentView(R.layout.message);
		
		Intent it = getIntent();
		Bundle bundle = it.getExtras();
		if (null != bundle) {
			mDefaultTab = bundle.getInt(EXTRA_DEFAULT_TAB);
		}
		
		DorrivelDebug.Log(TAG, "onCreate mDefaultTab["+mDefaultTab+"]");
		
		mRadioGroup = (RadioGroup) findViewById(R.id.message_radio);
		mTabHost = (TabHost) findViewById(R.id.message_tabhost);
		
		mLocalActivityManager = new LocalActivityManager(this,true);
		mLocalActivityManager.dispatchCreate(savedInstanceState);
		
		mTabHost.setup(mLocalActivityManager);
		
		Intent itSystemMessage = new Intent(this, SystemMessageActivity.class);
		// Tabs are tagged by their title strings, the same strings the radio listener passes to
		// setCurrentTabByTag.
		mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.system_message)).setIndicator(getString(R.string.system_message)).setContent(itSystemMessage));

		Intent itReplyMe = new Intent(this, CommentActivity.class);
		// Opens the comment screen in reply-me mode, with zero enterprise and message ids and no
		// title.
		itReplyMe.putExtra("CommentType", CommentActivity.COMMENT_TYPE_REPLY_ME);
		itReplyMe.putExtra("EnterpriseId", 0);
		itReplyMe.putExtra("MessageId", 0);
		itReplyMe.putExtra("ShowTitle", false);
		mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.my_comment_reply_me)).setIndicator(getString(R.string.my_comment_reply_me)).setContent(itReplyMe));
		
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {							
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.message_radio_system_message:
					DorrivelDebug.Log(TAG, "mRadioGroup onCheckedChanged my_comment");
					// Selecting system messages also clears the system notice.
					cancelSystemNotice();
					mTabHost.setCurrentTabByTag(getString(R.string.system_message));
					break;
				case R.id.message_radio_comment_replay:
					DorrivelDebug.Log(TAG, "mRadioGroup onCheckedChanged reply_me");
					mTabHost.setCurrentTabByTag(getString(R.string.my_comment_reply_me));	
					break;
				}
			}
		});
		// Done after the listener is attached, so this initial check also switches the TabHost.
		mRadioGroup.check(mDefaultTab);
		
		resetNewSystemMessageCount();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("BrodcastMessageChangeTab");
		this.registerReceiver(mBroadcastListener, intentFilter);
		
		mOfflineHint = (Button)findViewById(R.id.offline_hint);
		pageHeadOfflineHintShow();
		
		mIsOnCreate = true;
	}

	private CommonHandler mHandler = new CommonHandler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){

			}
		}
		
	};
	
	private BroadcastReceiver mBroadcastListener = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("BrodcastMessageChangeTab")){
				int index = intent.getIntExtra("TabIndex", 0);
				DorrivelDebug.Log(TAG, "BroadcastReceiver BRODCAST_MESSAGE_CHANGE_TAB index["+index+"]");
				// Index 0 picks system messages; any other value picks replies.
				if(index == 0){
					mRadioGroup.check(R.id.message_radio_system_message);
				}else{
					mRadioGroup.check(R.id.message_radio_comment_replay);
				}
			}
			
		}
		
	};
	
	@Override
	protected void onPause(){
		super.onPause();
		mLocalActivityManager.dispatchPause(isFinishing());
	}
	
	@Override
	protected void onDestroy(){
		this.unregisterReceiver(mBroadcastListener); 
		super.onDestroy();
		mLocalActivityManager.dispatchDestroy(isFinishing());
	};
	
	/**
	 * Starts this screen with defaultTab, a radio button id such as
	 * R.id.message_radio_system_message, that selects the initial sub-tab.
	 */
	public static void showActivity(Context from, int defaultTab){
		Intent it = new Intent(from,
				MessageActivity.class);
		it.putExtra(MessageActivity.EXTRA_DEFAULT_TAB, defaultTab);
		from.startActivity(it);
	}

	@Override
	public boolean isMainTabItem() {
		DorrivelDebug.Log(TAG, "isMainTabItem "+this);
		return true;
	}
	
	public static void updateNewSystemMessageCount(){
		mNewSystemMessageCount++;
		DorrivelDebug.Log(TAG, "updateNewSystemMessageCount : "+mNewSystemMessageCount);
	}
	
	private void resetNewSystemMessageCount(){
		mNewSystemMessageCount = 0;
		DorrivelDebug.Log(TAG, "resetNewSystemMessageCount : "+mNewSystemMessageCount);
	}
	
	public static int getNewSystemMessageCount(){
		DorrivelDebug.Log(TAG, "getNewSystemMessageCount : "+mNewSystemMessageCount);
		return mNewSystemMessageCount;
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		mLocalActivityManager.dispatchResume();
		DorrivelDebug.Log(TAG, "onResume : "+mNewSystemMessageCount);
		// Clears the counter on every resume except the first one after onCreate, which has
		// already cleared it.
		if(!mIsOnCreate){
			resetNewSystemMessageCount();
		}else{
			mIsOnCreate = false;
		}
		
		// Resuming on the system-message sub-tab clears the system notice again.
		if(R.id.message_radio_system_message == mRadioGroup.getCheckedRadioButtonId())
			cancelSystemNotice();
	}
}
