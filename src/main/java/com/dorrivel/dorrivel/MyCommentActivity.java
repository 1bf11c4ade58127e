/*
 * Hosts two embedded CommentActivity tabs, "my comments" and "replies to me", in a TabHost driven
 * by a LocalActivityManager. A RadioGroup switches between them, and the tab to open first arrives
 * as an intent extra. The manager is created and dispatched before the tabs are added. It is then
 * sent resume, pause and destroy so the embedded activities follow this one's lifecycle.
 */
package com.dorrivel.dorrivel;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.dorrivel.dorrivel.util.DorrivelDebug;

/**
 * <p>我的评论Activity </p>
 */
public class MyCommentActivity extends DorrivelActivityBase{
	
	private static final String TAG = "MyCommentActivity";
	/**
	 * The tab constants are radio button ids, so the value given to showActivity is passed
	 * straight to RadioGroup.check.
	 */
	public static final int	 TAB_MY_COMMENT = R.id.my_comment_radio_my_comment;	
	public static final int	 TAB_REPLY_ME 	= R.id.my_comment_radio_reply_me;
	public static final String	 EXTRA_DEFAULT_TAB = "DefaultTab";
	
	private RadioGroup mRadioGroup;
	private TabHost mTabHost;
	private LocalActivityManager mLocalActivityManager;
	private int 	mDefaultTab = TAB_MY_COMMENT;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_comment);

		Intent intent = getIntent();
		// Assumes the intent has extras; showActivity always adds EXTRA_DEFAULT_TAB.
		mDefaultTab  = intent.getExtras().getInt(EXTRA_DEFAULT_TAB);
		DorrivelDebug.Log(TAG,"onCreate mDefaultTab[" + mDefaultTab + "]");

		mRadioGroup = (RadioGroup) findViewById(R.id.my_comment_radio);	
		mTabHost = (TabHost)findViewById(R.id.my_comment_tabhost);

		// dispatchCreate has to run before TabHost.setup receives the manager that will start the
		// embedded activities.
		mLocalActivityManager = new LocalActivityManager(this, true);
		mLocalActivityManager.dispatchCreate(savedInstanceState);
		mTabHost.setup(mLocalActivityManager);

		// Both tabs use the same activity and differ only by CommentType; enterprise and message
		// ids are fixed at 0.
		Intent itMyComment = new Intent(this,CommentActivity.class);
		itMyComment.putExtra("CommentType", CommentActivity.COMMENT_TYPE_MY_COMMENT);
		itMyComment.putExtra("EnterpriseId", 0);
		itMyComment.putExtra("MessageId", 0);
		// The tab tag is the localized label string, and the radio listener looks tabs up by that
		// same string.
		mTabHost.addTab(mTabHost.newTabSpec(this.getString(R.string.my_comment_my_comment))
								.setIndicator(this.getString(R.string.my_comment_my_comment))
								.setContent(itMyComment));

		Intent itReplyMe = new Intent(this,CommentActivity.class);
		itReplyMe.putExtra("CommentType", CommentActivity.COMMENT_TYPE_REPLY_ME);
		itReplyMe.putExtra("EnterpriseId", 0);
		itReplyMe.putExtra("MessageId", 0);		
		mTabHost.addTab(mTabHost.newTabSpec(this.getString(R.string.my_comment_reply_me))
								.setIndicator(this.getString(R.string.my_comment_reply_me))
								.setContent(itReplyMe));

		mRadioGroup.setOnCheckedChangeListener(
				  new RadioGroup.OnCheckedChangeListener() 
				  {
				   public void onCheckedChanged(RadioGroup group, int checkedId) 
				   {
				    switch (checkedId) 
				    {
				    //相应我的评论按钮
				    case R.id.my_comment_radio_my_comment:

				    	DorrivelDebug.Log(TAG,"mRadioGroup onCheckedChanged my_comment");
				     	mTabHost.setCurrentTabByTag(MyCommentActivity.this.getString(R.string.my_comment_my_comment));
				    	break;
				    //相应回复我按钮
				    case R.id.my_comment_radio_reply_me:
				    	DorrivelDebug.Log(TAG,"mRadioGroup onCheckedChanged reply_me");
				     	mTabHost.setCurrentTabByTag(MyCommentActivity.this.getString(R.string.my_comment_reply_me));
				     	break;
				     default:
				    	 break;
				    }
				   }
				  });

		// Runs after the listener is attached so the check triggers onCheckedChanged and shows the
		// matching tab.
		mRadioGroup.check(mDefaultTab);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mLocalActivityManager.dispatchResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// isFinishing tells the manager whether the embedded activities are ending for good.
		mLocalActivityManager.dispatchPause(isFinishing());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mLocalActivityManager.dispatchDestroy(isFinishing());
	}

	public static void showActivity(Context activityContext, int defaultTab)
	{
		Intent intent = new Intent(activityContext, MyCommentActivity.class);
		intent.putExtra(EXTRA_DEFAULT_TAB, defaultTab);
		activityContext.startActivity(intent);
	}
}
