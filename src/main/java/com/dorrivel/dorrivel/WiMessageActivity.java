/*
 * Shows one stored message on an Android screen: its enterprise logo, validity window and status,
 * text with clickable links, an optional picture or video preview, the sender, the comment count
 * and the favorite state. onCreate queries the content provider for the message row joined with
 * its enterprise and fills the views from that cursor. It then starts RefreshAsyncTask to fetch
 * the logo and content bitmaps off the main thread, and posts a request for fresh counts. Server
 * replies reach mHandler, which updates provider rows, views and broadcasts. The cursor is shared
 * by the click handlers and the background task, so its closing depends on the task's state.
 */
package com.dorrivel.dorrivel;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSAddFavoriteMessageReq;
import com.dorrivel.dorrivel.ps.DorrivelPSAddFavoriteMessageRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSGetCommentCountReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetCommentCountRsp;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.EmojiUtil;
import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelUtil;

public class WiMessageActivity extends DorrivelActivityBase {	
	
	private static final String TAG = "WiMessageActivity";
	/**
	 * Pixels taken off the screen width to get the picture's maximum width in initImageSetting; on
	 * a 480-pixel-wide screen the limit is 400.
	 */
	private static final int CONTENT_IMAGE_OFFSET= 80;
	
	private RelativeLayout mTimeFrameLayout;
	private ImageView mLogo;
	private TextView mCompanyName;
	private TextView mTimeLimit;
	private TextView mStatus;
	private TextView mContent;
	private RelativeLayout mContentPicLayout;
	private ImageView mContentPic;
	private ProgressBar mContentPicProgressBar;
	private TextView mTime;
	private ImageView mVedioPlay;
	private TextView mCommentNum;
	private Button mFavorite;
	private TextView mSender;
	private TextView mSenderTitle;
	private PopupWindow mPopup;
	
	private AsyncDataLoader mAsyncDataLoader;
	private RefreshAsyncTask mRefreshTask = null; 
	
	private Bitmap mLogoBitmap = null;
	private Drawable mLogoDrawable = null;
	private Bitmap mContentPicBitmap = null;
	
	/**
	 * Set from FavoriteFlag in showWiMessage and from successful favorite responses; FavoriteClick
	 * sends its negation, so it decides whether a click adds or removes.
	 */
	private boolean mIsFavorited = false;
	/**
	 * Holds the VedioPreview column only when the message has no picture, so onPostExecute shows
	 * the play icon just in the video case.
	 */
	private String mVedioUrl = null;
	
	private int mEnterpriseId;
	private int mMessageId;
	/**
	 * One-row result of the query in onCreate, read by showWiMessage, the click handlers, the
	 * background task and the favorite response.
	 */
	Cursor mCursor = null;
	/**
	 * A single projection entry listing the message columns plus the enterprise's logo columns and
	 * ServerName; later code reads LogoUrl and ServerName by name from it.
	 */
	private String[] mProjection = {"WIMessage.*,Enterprise.LogoImage,Enterprise.LogoUrl,Enterprise.LogoImage,Enterprise.ServerName"};
	/**
	 * Joins the two tables on EnterpriseId and filters by message id through the ? argument;
	 * mEnterpriseId is not part of the filter.
	 */
	private String mSelection = new String("WIMessage.[EnterpriseId]=Enterprise.[EnterpriseId] AND WIMessage.[MessageId]=?");
	
	RefreshAsyncTask mRefresh;	
	private Display mDisplay = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// mHandler is a field initializer, so it is already built when it is handed to the base
		// class here.
		super.onCreate(savedInstanceState, mHandler);
    	
		setContentView(R.layout.wimessage);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
    	// Reads the extras written by showActivity; getExtras returns null when the intent has no
    	// extras at all, and getInt yields 0 for a missing key.
    	mEnterpriseId = bundle.getInt("EnterpriseId");
    	mMessageId = bundle.getInt("MessageId");
		
		DorrivelDebug.Log(TAG, "onCreate mEnterpriseId[" + 
				mEnterpriseId + "] mMessageId[" + 
				mMessageId + "]");
		
		mTimeFrameLayout = (RelativeLayout) findViewById(R.id.message_time_frame);
		mLogo = (ImageView)findViewById(R.id.wimessage_logo);
		mCompanyName = (TextView)findViewById(R.id.wimessage_company_name);
		mTimeLimit = (TextView)findViewById(R.id.wimessage_time_limit);		
		mStatus = (TextView)findViewById(R.id.wimessage_status);		
		mContent = (TextView)findViewById(R.id.wimessage_content);
		mContentPicLayout = (RelativeLayout) findViewById(R.id.wimessage_content_picture_layout);
		mContentPic = (ImageView)findViewById(R.id.wimessage_content_picture);
		mContentPicProgressBar = (ProgressBar)findViewById(R.id.wimessage_content_picture_progress);
		mTime = (TextView)findViewById(R.id.wimessage_time);
		mVedioPlay = (ImageView)findViewById(R.id.icon_vedioplay_intext);
		mCommentNum = (TextView)findViewById(R.id.comment_number);
		mFavorite = (Button)findViewById(R.id.wimessage_favorite);
		mSender = (TextView)findViewById(R.id.wimessage_sender);
		mSenderTitle = (TextView)findViewById(R.id.wimessage_sender_title);
		
		mAsyncDataLoader = AsyncDataLoader.getAsyncLoaderInstance(
				WiMessageActivity.this);
		
		initWaitingPopupWindow();
		
		mDisplay = getWindowManager().getDefaultDisplay();
		
		// The query runs on the main thread; its selection argument is the message id as a decimal
		// string.
		mCursor = getContentResolver().query(DorrivelContentURI.WIMessages.CONTENT_URI, 
				mProjection, 
				mSelection, 
				new String[] { Integer.toString(mMessageId) }, null);
		// Views are filled from stored data first, with a placeholder and progress bar in the
		// picture area until the task finishes.
		showWiMessage(mCursor);
		
		mRefreshTask = new RefreshAsyncTask();
		// The task reads mCursor, so it must start after the query above.
		mRefreshTask.execute(new String[] {});
		
		// Posting defers the count request to a later turn of the main thread's message loop
		// instead of sending it during onCreate.
		mContent.post(new Runnable()
		{
			@Override
			public void run() 
			{
				getCommentAndFavoriteCountFromServer();
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		
		// mRefreshTask is always set in onCreate; cancel(true) interrupts the worker, and
		// onCancelled then runs on the main thread once doInBackground returns.
		if(mRefreshTask.getStatus() == android.os.AsyncTask.Status.RUNNING)
		{
			mRefreshTask.cancel(true);
			mRefreshTask = null;
		}
		// A running task still reads the cursor; it closes it in onCancelled, after its last read.
		else if (mCursor != null)
		{
			mCursor.close();
			mCursor = null;
		}
		
		// The task's bitmaps are recycled only when present and not already recycled; the logo
		// drawable reference is just dropped.
		if (null != mContentPicBitmap && !mContentPicBitmap.isRecycled())
		{
			mContentPicBitmap.recycle();
			mContentPicBitmap = null;
		}
		
		if (null != mLogoBitmap && !mLogoBitmap.isRecycled())
		{
		    mLogoBitmap.recycle();
		    mLogoBitmap = null;
		}
		
		if (null != mLogoDrawable)
		{
			mLogoDrawable = null;
		}
		
		if (mPopup != null) 
		{
			// Dismissing the waiting popup keeps its window from outliving the activity.
			mPopup.dismiss();
			mPopup = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
		// After a comment screen returns Result true, the counts are fetched again so mCommentNum
		// shows the new comment; a null intent or a false result changes nothing.
		case DorrivelActivityCommon.REQUEST_CODE_COMMENT_REPLY_RESULT:
			DorrivelDebug.Log(TAG, "onActivityResult REQUEST_CODE_COMMENT_REPLY_RESULT");
			if (data != null)
			{
				boolean commentReplyResult = data.getBooleanExtra("Result", false);
				DorrivelDebug.Log(TAG, "onActivityResult REQUEST_CODE_COMMENT_REPLY_RESULT " +
						"commentReplyResult[" + commentReplyResult + "]");
				if (commentReplyResult)
				{
					getCommentAndFavoriteCountFromServer();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Any receiver registered for this action string gets the message's fresh counts as four int
	 * extras.
	 */
	private void sendCommentAndFavoriteCountBroadcast(int enterpriseId, int messageId, int commentCount, int favoriteCount) {
		Intent it = new Intent("BrodcastCommentAndFavoriteCount");
		it.putExtra("EnterpriseId", enterpriseId);
		it.putExtra("MessageId", messageId);
		it.putExtra("CommentCount", commentCount);
		it.putExtra("FavoriteCount", favoriteCount);
		sendBroadcast(it);
	}

	// 显示wi信息
	private void showWiMessage(Cursor c)
	{
		// With no row every view keeps its layout default; the task also skips all loading in that
		// case.
		if(c == null || c.getCount() <= 0)
			return;

		c.moveToFirst();
		
		// The default icon shows first and is replaced by the loader's cached drawable keyed by
		// the enterprise id as a string, e.g. 12 gives "12"; a cached drawable also makes the task
		// skip the logo download.
		mLogo.setImageResource(R.drawable.default_company_icon);
		mLogoDrawable = mAsyncDataLoader.getDrawableSoftReference(Integer.valueOf(mEnterpriseId).toString());
		if(mLogoDrawable != null)
			mLogo.setImageDrawable(mLogoDrawable);
		
		String companyName = c.getString(c.getColumnIndex("ServerName"));
		mCompanyName.setText(companyName);
		
		// The range reads prefix + start date + middle text + end date.
		String timeLimit = getResources().getString(R.string.wi_message_time_limit_prefix);
		int startTime = c.getInt(c.getColumnIndex("StartTime"));
		int endTime = c.getInt(c.getColumnIndex("EndTime"));
		timeLimit += DorrivelUtil.getDateString(startTime);
		timeLimit += getResources().getString(R.string.wi_message_time_limit_middle);
		timeLimit += DorrivelUtil.getDateString(endTime);
		mTimeLimit.setText(timeLimit);

		// Order matters: not yet started shows the waiting state; started but not expired shows
		// the running state; anything else is overdue.
		if(!DorrivelUtil.isTimeStart(startTime))
		{
			mStatus.setText(R.string.wi_message_wait);
			mStatus.setBackgroundResource(R.drawable.wi_message_wait);
		}
		else if(!DorrivelUtil.isTimeExpired(endTime))
		{
			mStatus.setText(R.string.wi_message_start);
			mStatus.setBackgroundResource(R.drawable.wi_message_start);
		}
		else
		{
			mStatus.setText(R.string.wi_message_overdue);
			mStatus.setBackgroundResource(R.drawable.wi_message_overdue);
		}
		
		// ExpireFlag 0 hides the whole time frame, including the status badge.
		int expireFlag = c.getInt(c.getColumnIndex("ExpireFlag"));
		if(expireFlag == 0)
			mTimeFrameLayout.setVisibility(View.GONE);
		else
			mTimeFrameLayout.setVisibility(View.VISIBLE);
		
		String content = c.getString(c.getColumnIndex("MessageContent"));
		DorrivelDebug.Log(TAG, "showWiMessage content["+content+"]");
		
		/* 转化内容中的emojiFace */
		mContent.setText(EmojiUtil.convertEmojiUnicodeCharToImage(this, content));
		
		
		/* 可点击链接 */
		CharSequence text = mContent.getText();
	    // The URL spans in the emoji-converted text are collected, and each one is rebuilt as a
	    // DorrivelURLSpan so a click opens BroswerActivity instead of the default handler.
	    if (text instanceof Spannable) 
	    {
	    	int end = content.length();
			Spannable sp = (Spannable)   mContent.getText(); 
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
	    	DorrivelDebug.Log(TAG, "showWiMessage urls len["+urls.length+"]");
			
			SpannableStringBuilder style = new SpannableStringBuilder(text); 
			// The builder copies every span from text: each URL span is removed as its replacement
			// is added, and the emoji pictures stay.
			for(URLSpan url : urls)
			{ 
			    DorrivelURLSpan myURLSpan = new DorrivelURLSpan(url.getURL());
			    style.removeSpan(url);
			    // Start and end come from the original spannable, which holds the same text as the
			    // builder, so offsets match.
			    style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE); 
			}
	         
	         mContent.setText(style); 
	    }
	    

		// A picture takes priority: picture gives the picture area without the play icon; no
		// picture but a preview gives the area with the play icon; neither hides both.
		String contentPic = c.getString(c.getColumnIndex("PictureUrl"));
		if(DorrivelUtil.isNullString(contentPic))
		{
			String contentVideo = c.getString(c.getColumnIndex("VedioPreview"));
			mVedioUrl = c.getString(c.getColumnIndex("VedioPreview"));
			if(DorrivelUtil.isNullString(contentVideo))
			{
				mContentPicLayout.setVisibility(View.GONE);
				mVedioPlay.setVisibility(View.GONE);
			}
			else
			{
				mVedioPlay.setVisibility(View.VISIBLE);
				mContentPicLayout.setVisibility(View.VISIBLE);
				mContentPic.setImageResource(R.drawable.wi_message_content_picture);
				mContentPicProgressBar.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			mContentPicLayout.setVisibility(View.VISIBLE);
			mVedioPlay.setVisibility(View.GONE);
			mContentPic.setImageResource(R.drawable.wi_message_content_picture);
			mContentPicProgressBar.setVisibility(View.VISIBLE);
		}
	
		
		// ReleaseTime is shown as a relative time from DorrivelUtil.getTimeDiffrence.
		int time = c.getInt(c.getColumnIndex("ReleaseTime"));
		mTime.setText(DorrivelUtil.getTimeDiffrence(time));
		
		String sender = c.getString(c.getColumnIndex("MessageSender"));
		if(DorrivelUtil.isNullString(sender))
		{
			mSenderTitle.setVisibility(View.GONE);
			mSender.setVisibility(View.GONE);
		}
		else
		{
			mSenderTitle.setVisibility(View.VISIBLE);
			mSender.setVisibility(View.VISIBLE);
			mSender.setText(sender);
		}
		
		// The stored count shows first; a successful count response overwrites it.
		int comment_count = c.getInt(c.getColumnIndex("CommentNum"));
		mCommentNum.setText(Integer.toString(comment_count));
		
		boolean favorite;
		// Only the value 1 means favorited; 0 or any other value shows the add state.
		int flag = c.getInt(c.getColumnIndex("FavoriteFlag"));
		if(1 == flag)
			favorite = true;
		else
			favorite = false;
		
		DorrivelDebug.Log(TAG, "showWiMessage favorite["+favorite+"] flag["+flag+"]");
		if (favorite) {
			mIsFavorited = true;
			mFavorite.setBackgroundResource(R.drawable.wi_message_unfavorite_logo);
			mFavorite.setTextColor(Color.rgb(255, 255, 255));
			mFavorite.setText(R.string.unfavorite);
		} else {
			mIsFavorited = false;
			mFavorite.setBackgroundResource(R.drawable.wi_message_favorite_logo);
			mFavorite.setText(R.string.favorite);
		}
	}
	
	// 点击企业logo后，进入该企业详细信息页面
	public void CompanyClick(View v)
	{
		DorrivelDebug.Log(TAG, "CompanyClick mEnterpriseId["+ mEnterpriseId + "]");
		CompanyDetailActivity.showActivity(WiMessageActivity.this, mEnterpriseId);
	}
	
	// 查看评论
	public void ShowCommentsClick(View v)
	{
		CommentActivity.showActivity(this, mEnterpriseId, mMessageId, CommentActivity.COMMENT_TYPE_WI_MESSAGE_COMMENT);
	}
	
	public void WriteCommentClick(View v)
	{
		CommonEditActivity.showActivityForComment(this, 
				mEnterpriseId,  
				mMessageId, 
				-1, 
				false, 
				getString(R.string.comment), 
				getString(R.string.comment_hint));
	}
	
	// 收藏
	public void FavoriteClick(View v)
	{
		// With no cursor or no row the click does nothing.
		if (mCursor != null && mCursor.getCount() > 0) 
		{
			mCursor.moveToFirst();
			// Removing a favorite is always allowed; adding one is checked against
			// DorrivelUtil.isCanAddFavorite first.
			if(mIsFavorited || DorrivelUtil.isCanAddFavorite())
			{
				DorrivelDebug.Log(TAG, "FavoriteClick favorite["+mIsFavorited+"]");
				// The popup stays up until the send result or the favorite response dismisses it;
				// mIsFavorited changes only on a successful response.
				showWaitingPopupWindow(v);
				sendMsgToServer(
						new DorrivelNetMsg(new DorrivelPSAddFavoriteMessageReq(
								mEnterpriseId,
								mMessageId, 
								!mIsFavorited), 
								mActivityMessenger));
			}
			else
			{
				Toast.makeText(getApplicationContext(), R.string.favorite_error, Toast.LENGTH_SHORT).show();	
			}
		}
		
	}
	
	// 分享
	public void ShareClick(View v)
	{
		
	}
	
	// 显示Wi信息内容图片
	public void ContentPictureClick(View v)
	{
		if (mCursor != null)
		{		
			// The click follows the same picture-first order as showWiMessage, but for video it
			// opens the VedioUrl column in the browser screen, not VedioPreview.
			mCursor.moveToFirst();
			String contentPic = mCursor.getString(mCursor.getColumnIndex("PictureUrl"));
			DorrivelDebug.Log(TAG, "ContentPictureClick contentPic["+contentPic+"]");
			if(DorrivelUtil.isNullString(contentPic))
			{
				String contentVideo = mCursor.getString(mCursor.getColumnIndex("VedioUrl"));
				DorrivelDebug.Log(TAG, "ContentPictureClick contentVideo["+contentVideo+"]");
				if(!DorrivelUtil.isNullString(contentVideo))
				{
					BroswerActivity.showActivity(this, contentVideo);
				}
			}
			else
			{
				// The full view uses genImageName with argument 1, while the inline picture in the
				// task uses 7.
				DorrivelImageView.showActivity(this, DorrivelUtil.genImageName(contentPic, 1), false);
			}
		}
		
	}

	public void dismissImage(View v)
	{
		DorrivelDebug.Log(TAG, "mPopup.dismiss");
		mPopup.dismiss();
		mPopup = null;
	}
	
	// show this activity
	public static void showActivity(Context from, int enterpriseId, int messageId) {
		Intent it = new Intent(from, WiMessageActivity.class);
		it.putExtra("EnterpriseId", enterpriseId);
		it.putExtra("MessageId", messageId);
    	from.startActivity(it);
    }
	
	/**
	 * Parameters and progress are unused and the result is always true; fields written in
	 * doInBackground are read in onPostExecute on the main thread after it completes.
	 */
	private class RefreshAsyncTask extends AsyncTask<String, Boolean, Boolean> {		

		@Override
		protected Boolean doInBackground(String... params) {
			if (mCursor.getCount() > 0){				

				mCursor.moveToFirst();
				String logoUrl = mCursor.getString(mCursor.getColumnIndex("LogoUrl"));
				
				// The logo is fetched only when LogoUrl is set and showWiMessage found no cached
				// drawable; the path is the image server address + "mid" + LogoUrl.
				if(!DorrivelUtil.isNullString(logoUrl) && null == mLogoDrawable)
				{
					String logoUrlPath = mAsyncDataLoader.getImageServerAddress() + "mid" + logoUrl;
					
					// The soft-reference cache is keyed by the full path; on a miss the image is
					// loaded from the URL and stored under that same key.
					mLogoBitmap = DorrivelUtil.getContentImageSoftReference(logoUrlPath);
					if(mLogoBitmap == null)
					{
						mLogoBitmap = DorrivelUtil.loadImageFromURL(logoUrlPath);
						DorrivelUtil.addContentImageSoftReference(logoUrlPath, mLogoBitmap);
					}
				}
				
				String picUrl = mCursor.getString(mCursor.getColumnIndex("PictureUrl"));
				String vedioUrl = mCursor.getString(mCursor.getColumnIndex("VedioPreview"));
				
				if(!DorrivelUtil.isNullString(picUrl))
				{
					// The picture path is the server address followed by genImageName(picUrl, 7),
					// while the video branch uses the VedioPreview value itself as URL and cache
					// key, with no server prefix.
					String picUrlPath = mAsyncDataLoader.getImageServerAddress() + DorrivelUtil.genImageName(picUrl, 7);
					mContentPicBitmap = DorrivelUtil.getContentImageSoftReference(picUrlPath);
					
					DorrivelDebug.Log(TAG, "RefreshAsyncTask mContentPicBitmap[" + String.valueOf(mContentPicBitmap) + "] picUrlPath[" + picUrlPath + "]");
					
					if(mContentPicBitmap == null)
					{
						mContentPicBitmap = DorrivelUtil.loadImageFromURL(picUrlPath);
						DorrivelUtil.addContentImageSoftReference(picUrlPath, mContentPicBitmap);
					}
				}
				else if(!DorrivelUtil.isNullString(vedioUrl))
				{
					mContentPicBitmap = DorrivelUtil.getContentImageSoftReference(vedioUrl);
					if(mContentPicBitmap == null)
					{
						mContentPicBitmap = DorrivelUtil.loadImageFromURL(vedioUrl);
						DorrivelUtil.addContentImageSoftReference(vedioUrl, mContentPicBitmap);
					}
				}					
			}
			return true;
		}

		@Override
		protected void onCancelled() {
			mCursor.close();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(null != mLogoBitmap)
			{
				// Clearing the drawable first stops the cached logo from staying behind the
				// downloaded bitmap.
				mLogo.setImageDrawable(null);
				mLogo.setImageBitmap(mLogoBitmap);
			}
							
			DorrivelDebug.Log(TAG, "onPostExecute mContentPicBitmap[" + String.valueOf(mContentPicBitmap) + "]");
			if(null != mContentPicBitmap)
			{	
				if (DorrivelUtil.isNullString(mVedioUrl))
				{
					mVedioPlay.setVisibility(View.GONE);
				}
				else
				{
					mVedioPlay.setVisibility(View.VISIBLE);
				}
				// Size limits are set before the drawable is assigned, so the first layout already
				// uses them.
				initImageSetting(mContentPicBitmap);
				
				mContentPic.setImageDrawable(new BitmapDrawable(mContentPicBitmap));
				mContentPic.setVisibility(View.VISIBLE);
				mContentPicLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				// When no bitmap arrived, a picture area made visible by showWiMessage keeps its
				// placeholder; otherwise the picture views stay hidden.
				if (mContentPicLayout.getVisibility() != View.VISIBLE)
				{
					mVedioPlay.setVisibility(View.GONE);
					mContentPicLayout.setVisibility(View.GONE);
					mContentPic.setVisibility(View.GONE);
				}
			}	
			// The progress bar is hidden in every outcome.
			mContentPicProgressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	
	private void getCommentAndFavoriteCountFromServer()
	{
		// The reply comes back to mHandler as message 441; this is sent from onCreate and after a
		// successful comment.
		sendMsgToServer(
				new DorrivelNetMsg(
						new DorrivelPSGetCommentCountReq(mEnterpriseId, mMessageId), 
						mActivityMessenger));
	}
	
	/**
	 * An inner class, so onClick can use the enclosing activity as the context for
	 * BroswerActivity.
	 */
	class DorrivelURLSpan extends ClickableSpan  
	{   
	      
	    private String mUrl;   
	      
	    DorrivelURLSpan(String url)  
	    {   
	        mUrl = url;  
	    }   
	    
	    @Override  
	    public void onClick(View widget) 
	    {   
	    
	    	DorrivelDebug.Log(TAG, "DorrivelURLSpan onClick mUrl["+mUrl+"]");
	    	BroswerActivity.showActivity(WiMessageActivity.this, mUrl);
	    }   
	}
	
	/**
	 * Example on a 480×800 screen: a 600×300 image stops at the width check (900 < 1200); an
	 * 800-tall, 400-wide image gets a max width of 400 and, being no wider than 400, a max height
	 * of 800.
	 */
	private void initImageSetting(Bitmap bm)
	{
        if(null != bm)
        {
        	int scrWidth = mDisplay.getWidth();
    		int scrHeight = mDisplay.getHeight();
    		
    		int height = bm.getHeight();
    		int scalWidth = bm.getWidth();
    		// only images that are not too wide get bounded to the screen
    		if(height * 3 < scalWidth * 2)
    			return;    		
    		
        	mContentPic.setAdjustViewBounds(true);
        	
    		DorrivelDebug.Log(TAG, "scrWidth : "+ scrWidth 
					+ ", scalWidth : " 
					+ scalWidth + ", height : " +  height  );
    		
    		
    		mContentPic.setMaxWidth(scrWidth - CONTENT_IMAGE_OFFSET);
    		
    		// Only images wider than the limit and at least screen height are scaled: 1000 wide by
    		// 1200 tall on 480×800 gives a max height of 1200 × 400 / 1000 = 480.
    		if (scalWidth > scrWidth - CONTENT_IMAGE_OFFSET && (height >= scrHeight))
    		{ 
				mContentPic.setMaxHeight((int) ((float) height * (scrWidth - CONTENT_IMAGE_OFFSET) / scalWidth));
    		}
    		else
    		{
    			mContentPic.setMaxHeight(height);
    		}
        }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);

		// Rereading the display picks up the new width and height after rotation; with no content
		// bitmap initImageSetting does nothing.
		mDisplay = getWindowManager().getDefaultDisplay();
		
		initImageSetting(mContentPicBitmap);
	}	
	
	 /**
	  * Dispatches on msg.what after the base handler's own processing.
	  */
	 private CommonHandler mHandler = new CommonHandler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch (msg.what) {
				
					// On error 0, CommentNum and FavoriteNum are written to every row with the
					// response's message id, the counts are broadcast, and the comment label is
					// updated; other error ids are ignored.
					case 441: // get comment count response
					{
						DorrivelPSGetCommentCountRsp getCommentCountRsp = (DorrivelPSGetCommentCountRsp)getUASfromDorrivelNetMsg(msg.obj);
						
						if(getCommentCountRsp != null)
						{
							switch (getCommentCountRsp.getErrorId()) 
							{
								case 0:
									ContentValues elem = new ContentValues();
									elem.put("CommentNum",
											Integer.valueOf(getCommentCountRsp.getCommentCount()));// ---CommentCount
									elem.put("FavoriteNum",
											Integer.valueOf(getCommentCountRsp.getFavoriteCount()));// ---FavoriteCount 
									getContentResolver().update(
											DorrivelContentURI.WIMessages.CONTENT_URI,
											elem, "MessageId="
													+ getCommentCountRsp.getMessageId(),
											null);
									
									sendCommentAndFavoriteCountBroadcast(getCommentCountRsp.getEnterpriseId(),
											getCommentCountRsp.getMessageId(), getCommentCountRsp.getCommentCount(),
											getCommentCountRsp.getFavoriteCount());
									mCommentNum.setText(Integer.toString(getCommentCountRsp.getCommentCount()));
									mCommentNum.invalidate();
									break;
								default:
									break;					
							}
						}								
					}
					break;
					
					// The waiting popup is dismissed whatever the outcome; a toast appears only
					// when sending failed.
					case DorrivelMessageId.DORRIVEL_SEND_RESULT:
					{
						DorrivelNetSendResult sendResult = (DorrivelNetSendResult) msg.obj;
						dismissWaitingPopupWindow();
						if(DorrivelNetResult.RESULT.ERROR_NONE != sendResult.mResult)
						{
							Toast.makeText(WiMessageActivity.this, R.string.send_fail, Toast.LENGTH_SHORT).show();
							switch(sendResult.mMsg.getUACAId())
							{
								default:
									break;
							}
						}
					}
					break;
					             
		             
		             
					// Request and response are both taken from the same message object, so the
					// handler knows which direction was asked for; the popup is dismissed before
					// either is checked.
					case 481: // add favorite message response
					{
						DorrivelDebug.Log(TAG, "handleMessage ADD_FAVORITE_MESSAGE_RSP");
						DorrivelPSAddFavoriteMessageReq addFavoriteReq = (DorrivelPSAddFavoriteMessageReq) getUACfromDorrivelNetMsg(msg.obj);
						DorrivelPSAddFavoriteMessageRsp addFavoriteRsp = (DorrivelPSAddFavoriteMessageRsp) getUASfromDorrivelNetMsg(msg.obj);
						dismissWaitingPopupWindow();
						if (addFavoriteRsp != null && addFavoriteReq != null) {
							byte errorId = addFavoriteRsp.getErrorId();
							switch (errorId) {
								case 0: {
									DorrivelDebug.Log(TAG, "handleMessage ADD_FAVORITE_MESSAGE_RSP IsAdd["+addFavoriteReq.getIsAdd()+"] " +
											"MessageId["+addFavoriteReq.getMessageId()+"]");
									ContentValues contentValue = new ContentValues();
									
									// The stored flag mirrors the request: 1 after an add, 0 after
									// a removal, matching how showWiMessage reads it.
									contentValue.put("FavoriteFlag", addFavoriteReq.getIsAdd() ? 1 : 0);
								
									if (addFavoriteReq.getIsAdd()) {
										mIsFavorited = true;
										DorrivelUtil.favoriteCountIncrecement();
										Toast.makeText(getApplicationContext(), getString(R.string.add_favorite_success),
												Toast.LENGTH_SHORT).show();
									} else {
										mIsFavorited = false;
										DorrivelUtil.favoriteCountDecrement();
										Toast.makeText(
												getApplicationContext(),
												getString(R.string.cancel_favorite_success),
												Toast.LENGTH_SHORT).show();
									}
									getContentResolver().update(
											DorrivelContentURI.WIMessages.CONTENT_URI, contentValue,
											"MessageId=" + addFavoriteReq.getMessageId(), null);
									
									if (addFavoriteReq.getIsAdd()) {
										mFavorite.setBackgroundResource(R.drawable.wi_message_unfavorite_logo);
										mFavorite.setTextColor(Color.rgb(255, 255, 255));
										mFavorite.setText(R.string.unfavorite);
									} else {
										mFavorite.setBackgroundResource(R.drawable.wi_message_favorite_logo);
										mFavorite.setText(R.string.favorite);
									}
									
									// The broadcast carries content values built from mCursor with
									// the new flag, so listeners can update the row without
									// querying again.
									DorrivelActivityCommon.sendBroadcastAddCancelFavorite(
											WiMessageActivity.this, 
											addFavoriteReq.getMessageId(), 
											addFavoriteReq.getIsAdd()? 1 : 0, 
											DorrivelActivityCommon.constructContentValuesFromCursor(mCursor, addFavoriteReq.getIsAdd()? 1 : 0));
								}
									break;
								// Error 1 shows a failure toast worded by the request's direction;
								// error ids other than 0, 1 and -9 show nothing.
								case 1:{
									int resId = 0;
									if (addFavoriteReq.getIsAdd())
										resId = R.string.add_favorite_failed;
									else
										resId = R.string.cancel_favorite_failed;
								
									Toast.makeText(getApplicationContext(), getString(resId),
											Toast.LENGTH_SHORT).show();
								}
									break;
								case -9: // favorite limit reached
									Toast.makeText(getApplicationContext(),
											R.string.favorite_error, Toast.LENGTH_SHORT)
											.show();
									break;
								default:
									break;
							}
						}
					} 
					break;
				
					default:
						break;
				}
			}
	 };
}
