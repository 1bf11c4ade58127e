/*
 * A single edit screen that works in four modes, chosen by the int extra under
 * COMMON_EDIT_RIGHT_BUTTON_TYPE: save text back, return text with a custom button background,
 * publish a new message with an optional image, or post a comment reply. onCreate reads the extras
 * to set the title, input type, character-limit watcher, starting text, right-button background
 * and which toolbar icons are shown. The right button either hands the text back through setResult
 * or sends a request with sendMsgToServer, and the replies come back to mHandler, which shows a
 * toast and finishes. Attaching an image chains startActivityForResult calls (camera or gallery,
 * then UploadImageActivity, then a thumbnail decode), and these steps pass state to each other
 * through mImageId, mImageUrl and mBitmapUri.
 */
package com.dorrivel.dorrivel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrivel.dorrivel.net.DorrivelNetMsg;
import com.dorrivel.dorrivel.net.DorrivelNetResult;
import com.dorrivel.dorrivel.net.DorrivelNetSendResult;
import com.dorrivel.dorrivel.ps.DorrivelPSCommentNewsReq;
import com.dorrivel.dorrivel.ps.DorrivelPSCommentNewsRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSSendWIMessageReq;
import com.dorrivel.dorrivel.ps.DorrivelPSSendWIMessageRsp;
import com.dorrivel.dorrivel.sys.DorrivelMessageId;
import com.dorrivel.dorrivel.util.EmojiUtil;
import com.dorrivel.dorrivel.util.SinaWeiboUtil;
import com.dorrivel.dorrivel.util.DorrivelDebug;
import com.dorrivel.dorrivel.util.DorrivelUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class CommonEditActivity extends DorrivelActivityBase {
	private static final String TAG = CommonEditActivity.class.getSimpleName();
	
	public static final String COMMON_DATA_TAG = "data";
	public static final String DYNAMIC_TITLE_STRING = "dynamic_title";
	public static final String DYNAMIC_EDITTEXT_CONTENT = "dynamic_edit_content";
	public static final String DYNAMIC_EDITTEXT_HINT = "dynamic_edit_hint";
	public static final String DYNAMIC_EDITTEXT_LIMIT = "dynamic_edit_limit";
	
	
	/**
	 * Drawable resource id for the right button, read only in the custom mode.
	 */
	public static final String EXTRA_TITLE_BAR_RIGHT_BUTTON_ID = "TitleBarRightButtonId";

	public static final String COMMON_EDIT_TELNUM_EDIT = "telEdit";
	public static final String COMMON_URL_EDIT = "urlEdit";
	
	/**
	 * Mode values. A launch without the type extra reads 0 and therefore runs in SAVE mode.
	 */
	public static final int COMMON_EDIT_RIGHT_BUTTON_SAVE = 0;
	public static final int COMMON_EDIT_RIGHT_BUTTON_PUBLISH = 1;
	public static final int COMMON_EDIT_RIGHT_BUTTON_CUSTOM = 2;
	public static final int COMMON_EDIT_RIGHT_BUTTON_COMMENT = 3;
	
	public static final String COMMON_EDIT_RIGHT_BUTTON_TYPE = "type";
	
	/**
	 * Character limit that the comment and new-message launchers pass as DYNAMIC_EDITTEXT_LIMIT.
	 */
	public static final int EDIT_COMMON_LIMIT = 140;
	
	
	public static final String EXTRA_GROUP_LIST = "GroupList";
	public static final String EXTRA_SERVICE_ID = "ServiceId";
	public static final String IMAGE_URI_TAG = "uri";
	public static final String WEIBO_SYNC = "weiboSync";
	
	/**
	 * Request codes that onActivityResult switches on.
	 */
	private static final int CAMERA_WITH_DATA = 0;
	private static final int PHOTO_PICKED_WITH_DATA = 1;
	private static final int DELETE_PREVIEW_IMAGE = 2;
	private static final int UPLOAD_WIMESSAGE_IMAGE = 3;
	private static final int PUBLISH_TYPE_SETTING = 4;
	/**
	 * Target width and height handed to calculateInSampleSize when the attached image's thumbnail
	 * is decoded.
	 */
	public static final int THUMBNAIL_IMAGE_SIZE = 25;
	
	public static final String IMAGE_RELATIVED_INTENT_DATA_TYPE = "image/*";
	public static final String UPLOAD_TYPE_TAG = "uploadType";
	/**
	 * Prefilled into an empty URL edit, with the cursor placed after it.
	 */
	public static final String COMMON_URL_HEADER = "http://";
	/**
	 * MediaStore row id of the picked image, set by the camera or gallery branch and read when the
	 * upload returns, then reset to 0. Because it is static, every instance in the process shares
	 * it.
	 */
	private static long mImageId = 0;
	
	private TextView  mDynamicTitle = null;
	private EditText mCommonEdit = null;
	private Button mRightButton = null;
	private int mRightButtonType = 0;
	private GridView mEmojiGridView  = null;
	private EmojiViewAdapter mEmojiViewAdapter = null;
	/**
	 * Drawable ids in EmojiUtil name order. A grid position indexes this list, and the same list
	 * goes to the adapter, the text watcher and replaceEmojiToUnicodeChar.
	 */
	private ArrayList<Integer> mEmojiImageIdList = new ArrayList<Integer>();
	private int mServiceId = 0;
	/**
	 * Groups from EXTRA_GROUP_LIST. Publish mode reads the Integer under "cid" from each one.
	 */
	private ArrayList<HashMap<String, Object>> mSelectGroups = null;
	/**
	 * URL that UploadImageActivity returns. While it is null, no image is attached; deleting the
	 * preview clears it.
	 */
	private String mImageUrl = null;
	private Uri mBitmapUri = null;
	/**
	 * Send type chosen in PublishSetting and passed into the publish request; it stays 0 until
	 * changed.
	 */
	private byte mSendType = 0;
	private boolean mIsSyncToWeibo = false;
	
	/**
	 * Comment-mode ids, read from the literal keys written by showActivityForComment.
	 */
	private int mEnterpriseId = 0;
	private int mMessageId = 0;
	private int mCommentId = 0;
	private boolean mBroadcast = false;
	/**
	 * True while the keyboard is in use, false while the emoji grid is shown in its place.
	 */
	private boolean mIsShowSoftkeyboard = true;
	
	private ImageView mEmojiSwitch = null;
	private CheckBox mCheckBox = null;
	private ImageView mCameraIcon = null;
	private ImageView mSelectPhotoIcon = null;
	private ImageView mThumbnail = null;
	private ImageView mPublishSetting = null;
	private TextView mRemain = null;
	
	private InputMethodManager mInputMethodManager = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// mHandler is an instance field initializer, so it is already built when the base class
		// receives it here.
		super.onCreate(savedInstanceState, mHandler);
		setContentView(R.layout.common_edit);
		mDynamicTitle = (TextView) findViewById(R.id.common_edit_title);
		mCommonEdit = (EditText) findViewById(R.id.common_edittext);
		mEmojiGridView = (GridView) findViewById(R.id.emoji_icon_gridview);
		initGridviewRelatived();
		
		mEmojiSwitch = (ImageView) findViewById(R.id.emoji_edit_icon);
		mCheckBox = (CheckBox) findViewById(R.id.comment_reply_anonymity);
		mCameraIcon = (ImageView) findViewById(R.id.camera_icon);
		mSelectPhotoIcon = (ImageView) findViewById(R.id.albums_icon);
		mThumbnail = (ImageView) findViewById(R.id.image_thumbnail);
		mPublishSetting = (ImageView) findViewById(R.id.publish_setting);
		mRemain = (TextView) findViewById(R.id.msg_remain_char_count);
		 
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String dynamicTitle = bundle.getString(DYNAMIC_TITLE_STRING);
		if(dynamicTitle != null)
		{
			mDynamicTitle.setText(dynamicTitle);
		}
		
		//Set the inputtype to be phone type for the edittext. mainly for the tel edit.
		boolean isTelEdit = bundle.getBoolean(COMMON_EDIT_TELNUM_EDIT);
		if(isTelEdit)
		{
			mCommonEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		}

		
		// A missing limit reads as 0, and the remaining-count label starts at the limit.
		int limit = bundle.getInt(DYNAMIC_EDITTEXT_LIMIT);
		mRemain.setText(Integer.valueOf(limit).toString());
		// Exact title matching decides this flag, so the title a caller passes also controls what
		// the watcher receives.
		boolean isEnterAllowed = isEnterAllowedByTitle(dynamicTitle);
		mCommonEdit.addTextChangedListener(new WITextWatcher(mCommonEdit, limit,!isTelEdit,mRemain, mEmojiImageIdList, isEnterAllowed));
		// The event is forwarded to the EditText so cursor placement still works. Returning true
		// consumes it, and if the emoji grid is open the touch switches back to the keyboard.
		mCommonEdit.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mCommonEdit.onTouchEvent(event);
				
				if (!mIsShowSoftkeyboard) {
					DorrivelDebug.Log(TAG, "switchSoftkeyboard");
					switchSoftkeyboard();
				}
				return true;
			}
		});
	
		String hint = bundle.getString(DYNAMIC_EDITTEXT_HINT);
		boolean isUrlEdit = false;
		String content = null;
		// Starting text has a priority order: non-empty content wins, then the URL prefix for URL
		// edits, then the hint. For example, a URL edit with empty content shows the prefix with
		// the cursor at 7.
		if(bundle.containsKey(DYNAMIC_EDITTEXT_CONTENT))
		{
			content = bundle.getString(DYNAMIC_EDITTEXT_CONTENT);
		}
		if (bundle.containsKey(CommonEditActivity.COMMON_URL_EDIT)) {
			
			isUrlEdit  = bundle.getBoolean(CommonEditActivity.COMMON_URL_EDIT);
			if (isUrlEdit) {
				mCommonEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
			}
		}
		if(content != null && (content.length() > 0))
		{
			mCommonEdit.setText(content);
			mCommonEdit.setSelection(content.length());
		} else if (isUrlEdit) {
			mCommonEdit.setText(COMMON_URL_HEADER);
			mCommonEdit.setSelection(COMMON_URL_HEADER.length());
		} else if(hint != null)
		{
			mCommonEdit.setHint(hint);
		}
		
		
	
		// A missing type extra gives 0, which is SAVE.
		mRightButtonType = bundle.getInt(CommonEditActivity.COMMON_EDIT_RIGHT_BUTTON_TYPE);
		mRightButton = (Button)findViewById(R.id.common_edit_right_button);
		int rightButtonImageId = 0;
		if(bundle.containsKey(EXTRA_TITLE_BAR_RIGHT_BUTTON_ID))
		{
			rightButtonImageId = bundle.getInt(EXTRA_TITLE_BAR_RIGHT_BUTTON_ID);	
		}
		
		setRightButtonBackground(mRightButtonType, rightButtonImageId);
		
	
		setInforBarElementVisiblity(mRightButtonType);
		// Unchecked cast; each map is expected to hold an Integer under "cid".
		mSelectGroups = (ArrayList<HashMap<String, Object>>)intent.getSerializableExtra(EXTRA_GROUP_LIST);
		mServiceId = bundle.getInt(EXTRA_SERVICE_ID);
		
		mEnterpriseId = bundle.getInt("EnterpriseId");
		mMessageId = bundle.getInt("MessageId");
		mCommentId = bundle.getInt("CommentId");
		mBroadcast = bundle.getBoolean("Broadcast");
		
		mIsSyncToWeibo = bundle.getBoolean(WEIBO_SYNC);
		// The waiting popup must exist before the send paths show it and the handler dismisses it.
		initWaitingPopupWindow();
		// Cached here for showSoftInput; the hide path fetches its own instance.
		mInputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	/**
	 * Returns true only when the title exactly equals the comment, edit-message or
	 * service-description string resource; any other title gives false.
	 */
	public boolean isEnterAllowedByTitle(String title)
	{
		if(title.equals(getString(R.string.comment)) || title.equals(getString(R.string.edit_message)) ||
				title.equals(getString(R.string.service_des_title)))
		{
			return true;
		}
		
		
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// When coming back while the emoji grid was open, this restores the emoji icon and hides
		// the grid but leaves the flag false. The next touch on the edit then flips the screen
		// back to keyboard mode.
		if (!mIsShowSoftkeyboard) {
			mEmojiSwitch.setBackgroundResource(R.drawable.icon_emoji_style);
			mEmojiGridView.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * Used only by the comment reply path: result code 203 with a boolean under "Result".
     */
    private void finishWithResult(boolean result)
    {
    	Intent it = new Intent();
    	it.putExtra("Result", result);
    	setResult(203, it);
    	finish();
    }
    
	/**
	 * Sets which toolbar icons show for each mode. The thumbnail starts hidden in every listed
	 * mode and appears only after an uploaded image decodes; unknown types keep the layout
	 * defaults.
	 */
	private void setInforBarElementVisiblity(int rightButtonType)
	{
		switch(rightButtonType)
		{
		case COMMON_EDIT_RIGHT_BUTTON_SAVE:
		case COMMON_EDIT_RIGHT_BUTTON_CUSTOM:
			mEmojiSwitch.setVisibility(View.GONE);
			mCheckBox.setVisibility(View.GONE);
			mCameraIcon.setVisibility(View.GONE);
			mSelectPhotoIcon.setVisibility(View.GONE);
			mThumbnail.setVisibility(View.GONE);
			mPublishSetting.setVisibility(View.GONE);
			break;
		case COMMON_EDIT_RIGHT_BUTTON_PUBLISH:
			mEmojiSwitch.setVisibility(View.VISIBLE);
			mCheckBox.setVisibility(View.GONE);
			mCameraIcon.setVisibility(View.VISIBLE);
			mSelectPhotoIcon.setVisibility(View.VISIBLE);
			mThumbnail.setVisibility(View.GONE);
			mPublishSetting.setVisibility(View.VISIBLE);
			break;
		case COMMON_EDIT_RIGHT_BUTTON_COMMENT:
			mEmojiSwitch.setVisibility(View.VISIBLE);
			mCheckBox.setVisibility(View.VISIBLE);
			mCameraIcon.setVisibility(View.GONE);
			mSelectPhotoIcon.setVisibility(View.GONE);
			mThumbnail.setVisibility(View.GONE);
			mPublishSetting.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	/**
	 * In custom mode the caller's id is used as is. An id of 0 removes the button background.
	 */
	private void setRightButtonBackground(int type, int customBackgroundId)
	{
		switch(type)
		{
		case COMMON_EDIT_RIGHT_BUTTON_SAVE:
		   mRightButton.setBackgroundResource(R.drawable.button_title_bar_save);
           break;
		case COMMON_EDIT_RIGHT_BUTTON_PUBLISH:
			mRightButton.setBackgroundResource(R.drawable.button_title_bar_send);
			break;
		case COMMON_EDIT_RIGHT_BUTTON_CUSTOM:
			mRightButton.setBackgroundResource(customBackgroundId);
			break;
		//for comment reply.
		case COMMON_EDIT_RIGHT_BUTTON_COMMENT:
			mRightButton.setBackgroundResource(R.drawable.button_title_bar_send);
			break;
		}
	}
	
	/**
	 * The list must be filled before the adapter is built, because the adapter receives the same
	 * list.
	 */
	private void initGridviewRelatived()
	{
		constructEmojiGridViewList();
		mEmojiViewAdapter = new EmojiViewAdapter(this, mEmojiImageIdList);
		mEmojiGridView.setAdapter(mEmojiViewAdapter);
		mEmojiGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{	
				// The getter ignores its source string and loads the drawable by the clicked
				// position. Setting bounds to the intrinsic size lets the span render.
				Html.ImageGetter emojiIconGetter = new Html.ImageGetter()
				{
					@Override
					public Drawable getDrawable(String source) 
					{
						Drawable d = getResources().getDrawable(mEmojiImageIdList.get(position));
						d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
						return d;
					}
				};
				

				// The img src carries the drawable id, and the span produced replaces the current
				// selection. When nothing is selected, start equals end and the emoji is inserted
				// at the cursor.
				CharSequence iconText = Html.fromHtml("<img src="+mEmojiImageIdList.get(position)+"/>", emojiIconGetter, null);
				int start = mCommonEdit.getSelectionStart();
				int end = mCommonEdit.getSelectionEnd();
				mCommonEdit.getText().replace(start, end, iconText);
			}
		});
	}
	
	/**
	 * Handler the message which sent back by the WorkerThread.
	 */
	private CommonHandler mHandler = new CommonHandler()
	{		
		@Override
		public void handleMessage(Message msg)
		{
			// Transport-level outcome. On error, the toast depends on which request failed, and
			// the screen finishes even when there is no error.
			super.handleMessage(msg);
			switch(msg.what)
			{
			// send result
			case DorrivelMessageId.DORRIVEL_SEND_RESULT:
			{
				dismissWaitingPopupWindow();
			    DorrivelNetSendResult sendResult = (DorrivelNetSendResult) msg.obj;
			    
			    if(DorrivelNetResult.RESULT.ERROR_NONE != sendResult.mResult)
			    {
			  
			    	switch(sendResult.mMsg.getUACAId())
			    	{
			    	// sending a new message failed
			    	case DorrivelPSSendWIMessageReq.SEND_WI_MESSAGE_REQ:
			    		Toast.makeText(getApplicationContext(), getString(R.string.publish_failed), Toast.LENGTH_SHORT).show();
			    		break;
			    	default:
			    		Toast.makeText(getApplicationContext(), R.string.send_fail,Toast.LENGTH_SHORT).show();
			    		break;	
			    	}
			    } 
			  
			    finish();
	            break;
			}
			// response to sending a new message
			case DorrivelPSSendWIMessageRsp.SEND_WI_MESSAGE_RSP:
			{
				dismissWaitingPopupWindow();
				// Success is shown only for error id 0; any other reply finishes without a toast.
				DorrivelPSSendWIMessageRsp rsp = (DorrivelPSSendWIMessageRsp)getUASfromDorrivelNetMsg(msg.obj);
				if (rsp != null && rsp.getErrorId() == (byte) 0) {
					Toast.makeText(getApplicationContext(), getString(R.string.publish_success), 
							Toast.LENGTH_SHORT).show();
				}
				finish();
				break;
			}
			// response to a comment
			case DorrivelPSCommentNewsRsp.COMMENT_NEWS_RSP:
			{
				DorrivelDebug.Log(TAG, "handleMessage COMMENT_NEWS_RSP mBroadcast[" + mBroadcast+"]");
				// Error 0 returns true and then optionally broadcasts a comment-list refresh.
				// Errors 1 and 2 toast and return false, and any other id returns false silently.
				DorrivelPSCommentNewsRsp commentNewsRsp = (DorrivelPSCommentNewsRsp)getUASfromDorrivelNetMsg(msg.obj);
				if(commentNewsRsp != null)
				{
					byte errId = commentNewsRsp.getErrorId();
					switch(errId)
					{
					case 0:
						Toast.makeText(getApplicationContext(), R.string.comment_success,
								Toast.LENGTH_SHORT).show();
						finishWithResult(true);
						if(mBroadcast)
						{
							DorrivelActivityCommon.sendCommentListRefreshBroadcast(CommonEditActivity.this);
						}
						break;
					case 1:
					case 2:
						Toast.makeText(getApplicationContext(), R.string.comment_fail,
								Toast.LENGTH_SHORT).show();
						finishWithResult(false);
						break;
					default:
						finishWithResult(false);
						break;
					}
				}
				break;
			}
			default:
				break;
		    }
		}
	};
	
	
	/**
	 * Runs on its own thread and does nothing unless Weibo sync was requested. The image path
	 * comes from the URI scheme: a content URI is resolved by DorrivelUtil, a file URI uses its
	 * path, and any other scheme leaves it null, which shares text only. It starts before the
	 * server request and does not wait for its result.
	 */
	private void share2Weibo(final String content)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				if(mIsSyncToWeibo)
				{
					String imagePath = null;
					
					if(mBitmapUri != null)
					{
						if(mBitmapUri.getScheme().equals("content"))
						{
							imagePath = DorrivelUtil.getImageFilePathFromUri(CommonEditActivity.this, mBitmapUri);
						}
						else if(mBitmapUri.getScheme().equals("file"))
						{
							imagePath = mBitmapUri.getPath();
						}
					}
					
					SinaWeiboUtil sinaUtil = SinaWeiboUtil.getSinaWeiboUtilInstance(CommonEditActivity.this, getApplicationContext());
					sinaUtil.shareToSinaWeibo(imagePath, content);
				}
			}
		}).start();
	}
	/**
	 * SAVE returns the text under DYNAMIC_EDITTEXT_CONTENT and CUSTOM returns it under "String",
	 * both with RESULT_OK. The other two modes send a request and wait for mHandler.
	 */
	public void onCommonEditRightButtonClick(View v)
	{
		Intent intent = new Intent();
		switch(mRightButtonType)
		{
		case COMMON_EDIT_RIGHT_BUTTON_SAVE:
			intent.putExtra(DYNAMIC_EDITTEXT_CONTENT, mCommonEdit.getText().toString());
			setResult(RESULT_OK, intent);
			finish();
			break;
		case COMMON_EDIT_RIGHT_BUTTON_PUBLISH:
		{
			// Emoji spans are turned into Unicode characters before sending. Publishing is refused
			// only when both the text and the image URL are empty, so an image with no text can be
			// sent.
			SpannableStringBuilder ssb = DorrivelActivityCommon.replaceEmojiToUnicodeChar(mCommonEdit.getText(), mEmojiImageIdList);
			String content = ssb.toString();
			if (DorrivelUtil.isNullString(content) && DorrivelUtil.isNullString(mImageUrl)) {
				Toast.makeText(getApplicationContext(), R.string.content_empty,
						Toast.LENGTH_SHORT).show();
				
			} else {
				share2Weibo(content);
				showWaitingPopupWindow(v);
				ArrayList<Integer> groupIds = new ArrayList<Integer>();
				// The server request takes only the group ids, collected from each group's "cid".
				for (HashMap<String, Object> group:mSelectGroups) {
					groupIds.add((Integer) group.get("cid"));
				}
				sendMsgToServer(new DorrivelNetMsg(new DorrivelPSSendWIMessageReq(
						content, null, mImageUrl, mServiceId, groupIds, null, null,
						mSendType), mActivityMessenger));

			}

		}
			break;

		case COMMON_EDIT_RIGHT_BUTTON_CUSTOM:

			intent.putExtra("String", mCommonEdit.getText().toString());
			setResult(RESULT_OK, intent);
			finish();
			
			break;
		case COMMON_EDIT_RIGHT_BUTTON_COMMENT:
		{
			// The empty check is an exact comparison with "", so text made only of spaces is still
			// sent. The checkbox state sets the anonymity flag.
			SpannableStringBuilder ssb = DorrivelActivityCommon.replaceEmojiToUnicodeChar(mCommonEdit.getText(), mEmojiImageIdList);
			String comment = ssb.toString();
			if(comment.equals(""))
			{
				Toast.makeText(this, R.string.comment_reply_no_comment,
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				boolean anonymity = mCheckBox.isChecked();
				showWaitingPopupWindow(v);
				sendMsgToServer(new DorrivelNetMsg(new DorrivelPSCommentNewsReq(
						mEnterpriseId,mMessageId, 
						mCommentId, comment, anonymity),
						mActivityMessenger));
			}
		}
			break;
		default:
			break;
				
		}
		
	}
	
	@Override
	public void TitleButtonCancel(View v) {

		finish();
	}
	
	/**
	 * Toggles between the keyboard and the emoji grid, keeping the flag, the switch icon, the grid
	 * visibility and the keyboard in step.
	 */
	private void switchSoftkeyboard()
	{
		if (mIsShowSoftkeyboard) {
			mIsShowSoftkeyboard = false;
			mEmojiSwitch.setBackgroundResource(R.drawable.icon_keyboard_style);
			mEmojiGridView.setVisibility(View.VISIBLE);
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hiding uses the edit's window token, so it needs the view to be attached.
			imm.hideSoftInputFromWindow(mCommonEdit.getWindowToken(),0);
		}
		else {
			mIsShowSoftkeyboard = true;
			mEmojiSwitch.setBackgroundResource(R.drawable.icon_emoji_style);
			mEmojiGridView.setVisibility(View.GONE);
			// Flag 1 is SHOW_IMPLICIT.
			mInputMethodManager.showSoftInput(mCommonEdit, 1);
		}
	}
	
	public void onEmojiViewClick(View v) {
		switchSoftkeyboard();
	
	}
	
	/**
	 * The camera is started only when external storage is mounted; its result arrives as
	 * CAMERA_WITH_DATA.
	 */
	public void onTakePhotoViewClick(View v) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			startActivityForResult(DorrivelActivityCommon.getTakePhotoIntent(this), CAMERA_WITH_DATA);
		} else {
			Toast.makeText(this, getString(R.string.no_sdcard),
					Toast.LENGTH_LONG).show();
		}
	}
	
	

	/**
	 * Picks from the external image store; the result arrives as PHOTO_PICKED_WITH_DATA.
	 */
	public void onSelectImageViewClick(View v)
	{
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_RELATIVED_INTENT_DATA_TYPE);
		startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
	}
	
	/**
	 * The tag is the mBitmapUri set when the thumbnail was shown. An OK result from the preview
	 * clears the attachment.
	 */
	public void onThumbnailViewClick(View v)
	{
		
		Intent intent = new Intent(this, EditImagePreviewActivity.class);
		intent.setData((Uri) v.getTag());
        startActivityForResult(intent, DELETE_PREVIEW_IMAGE);		
	}
	
	/**
	 * Passes the current send type and reads the updated byte back under "sendtype".
	 */
	public void onPublishSettingClick(View v)
	{
		Intent intent = new Intent(this, PublishSetting.class);
		intent.putExtra("sendtype", mSendType);
		startActivityForResult(intent, PUBLISH_TYPE_SETTING);
	}
	
	/**
	 * Construct the emoji icon array list.
	 */
	private void constructEmojiGridViewList()
	{
		// Adds one id per name, in order. getIdentifier returns 0 for a name with no drawable,
		// which keeps grid positions aligned with the names.
		Resources res = getResources();
		int len = EmojiUtil.emojiIconNames.length;
		for(int i = 0; i < len; i++)
		{
			
			mEmojiImageIdList.add(res.getIdentifier(EmojiUtil.emojiIconNames[i], "drawable", getPackageName()));
		}
		
	}
	//Image relative
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	     DorrivelDebug.Log(TAG, "req : " + requestCode + ", ret :" + resultCode);

		// Any result other than OK stops here, and only a cancel also deletes the temporary image
		// files. So cancelling the preview or the upload keeps the current attachment.
		if(resultCode != RESULT_OK)
		{
			//delete temp file in the cache
			if(resultCode == RESULT_CANCELED)
			{
			
				DorrivelActivityCommon.delTempImageFiles();
			}
			
			return;
		}

		Bitmap bm = null;
		Uri uri;
		String[] projection = { MediaStore.Images.ImageColumns._ID };
		switch (requestCode) {
		case CAMERA_WITH_DATA:

			//according resultCode we can know the temp file will be delete when resultCode == 0
			// and the temp file will be used to create the album image if resultCode == -1
			Long id = DorrivelActivityCommon.processAfterCaptured(this);
			mImageId = id;
			uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,String.valueOf(id));
			Intent intent = new Intent(this, UploadImageActivity.class);
			intent.putExtra(IMAGE_URI_TAG, uri);
			intent.putExtra(UPLOAD_TYPE_TAG, (byte) 2);
			startActivityForResult(intent, UPLOAD_WIMESSAGE_IMAGE);

			break;

		case PHOTO_PICKED_WITH_DATA:
		
			uri = data.getData();
			if (uri != null) {

				// For content URIs the _ID is looked up so the thumbnail can be fetched later. A
				// file URI leaves mImageId unchanged.
				if (uri.getScheme().equals("content")) {
					Cursor c = getContentResolver().query(uri, projection,
							null, null, null);
					c.moveToFirst();
					mImageId = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
					c.close();
				}
			
				Intent intent2 = new Intent(this, UploadImageActivity.class);
				intent2.putExtra(IMAGE_URI_TAG, uri);
				intent2.putExtra(UPLOAD_TYPE_TAG, (byte) 2);
				startActivityForResult(intent2, UPLOAD_WIMESSAGE_IMAGE);
			}

			break;
			
		case DELETE_PREVIEW_IMAGE:
		    // An OK result from the preview removes the attachment: no URL to send, no Weibo image
		    // and a hidden thumbnail.
		    mImageUrl = null;
		    mBitmapUri = null;
		    mThumbnail.setVisibility(View.GONE);
		    break;
		case PUBLISH_TYPE_SETTING:
			mSendType = data.getExtras().getByte("sendtype");
			break;
	
		case UPLOAD_WIMESSAGE_IMAGE:

			// The thumbnail is decoded in two passes. The first reads only bounds to choose a
			// sample size for 25 by 25, and the second decodes for real, from the MediaStore mini
			// thumbnail by id for content URIs or from the file path.
			mImageUrl = data.getStringExtra("imageUrl");
			mBitmapUri = data.getExtras().getParcelable(IMAGE_URI_TAG);
			if (mImageUrl != null)
			{
				try
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					options.inPurgeable = true;
					if(mBitmapUri.getScheme().equals("content"))
					{
						MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
								mImageId, MediaStore.Images.Thumbnails.MINI_KIND, options);
					}
					else if(mBitmapUri.getScheme().equals("file"))
					{
						BitmapFactory.decodeFile(mBitmapUri.getPath(), options);
					}
				
					options.inSampleSize = DorrivelUtil.calculateInSampleSize(options, THUMBNAIL_IMAGE_SIZE, THUMBNAIL_IMAGE_SIZE);
					options.inJustDecodeBounds = false;
					if(mBitmapUri.getScheme().equals("content"))
					{
						bm = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
							mImageId, MediaStore.Images.Thumbnails.MINI_KIND, options);
					}
					else if(mBitmapUri.getScheme().equals("file"))
					{
						bm = BitmapFactory.decodeFile(mBitmapUri.getPath(), options);
					}
				}
				catch(Throwable e)
				{
					// Any Throwable, including running out of memory, is only logged. bm stays
					// null and the thumbnail stays hidden, but mImageUrl remains set, so the image
					// is still published.
					DorrivelDebug.Log(TAG, "onActivityResult decode err["+e.toString()+"]");
				}
				
				if(bm != null)
				{
					mThumbnail.setImageBitmap(bm);
					mThumbnail.setVisibility(View.VISIBLE);
					mThumbnail.setTag(mBitmapUri);
				}
			}
			// Reset so that the next pick starts without a stale id.
			mImageId = 0;
			break;
		default:
			break;
		}
	}	
	
	/**
	 * Opens custom mode; the text comes back with RESULT_OK under the "String" key.
	 */
	public static void showActivity(Activity from, String title, int limit,
		String hint, boolean isNumber, int customBgId)
	{
		Intent it = new Intent(from, CommonEditActivity.class);
		it.putExtra(CommonEditActivity.DYNAMIC_TITLE_STRING, title);
		it.putExtra(CommonEditActivity.DYNAMIC_EDITTEXT_LIMIT, limit);
		it.putExtra(CommonEditActivity.DYNAMIC_EDITTEXT_HINT, hint);
		it.putExtra(CommonEditActivity.COMMON_EDIT_TELNUM_EDIT, isNumber);
		it.putExtra(CommonEditActivity.EXTRA_TITLE_BAR_RIGHT_BUTTON_ID, customBgId);
		it.putExtra(CommonEditActivity.COMMON_EDIT_RIGHT_BUTTON_TYPE, CommonEditActivity.COMMON_EDIT_RIGHT_BUTTON_CUSTOM);
		from.startActivityForResult(it, DorrivelActivityCommon.REQUEST_CODE_COMMON_EDIT_RESULT);
	}
	
	/**
	 * Opens comment mode with the tel input off and the common 140 limit. The outcome comes back
	 * as result code 203.
	 */
	public static void showActivityForComment(Activity from,
			int enterpriseId, int messageId, int commentId, boolean broadcastOrNot,
			String title, String hint) {
		Intent intent = new Intent(from, CommonEditActivity.class);
		intent.putExtra("EnterpriseId",
				enterpriseId);
		intent.putExtra("MessageId",
				messageId);
		intent.putExtra("CommentId",
				commentId);
		intent.putExtra("Broadcast",
				broadcastOrNot);
		intent.putExtra(CommonEditActivity.DYNAMIC_TITLE_STRING, title);
		intent.putExtra(CommonEditActivity.COMMON_EDIT_TELNUM_EDIT, false);
		intent.putExtra(CommonEditActivity.DYNAMIC_EDITTEXT_LIMIT,
				CommonEditActivity.EDIT_COMMON_LIMIT);
		intent.putExtra(CommonEditActivity.DYNAMIC_EDITTEXT_HINT, hint);
		intent.putExtra(CommonEditActivity.COMMON_EDIT_RIGHT_BUTTON_TYPE, CommonEditActivity.COMMON_EDIT_RIGHT_BUTTON_COMMENT);
		from.startActivityForResult(intent, DorrivelActivityCommon.REQUEST_CODE_COMMENT_REPLY_RESULT);
	}
	
	/**
	 * Opens publish mode with startActivity rather than for a result, so the caller learns the
	 * outcome only through the toasts.
	 */
	public static void showActivityForNewWiMessage(Context from, String title, String hint, int serviceId, ArrayList<HashMap<String, Object>> groupList, boolean isSyncWeibo)
	{
		Intent intent = new Intent(from,
				CommonEditActivity.class);
		intent.putExtra(CommonEditActivity.DYNAMIC_TITLE_STRING,
				title);
		intent.putExtra(CommonEditActivity.DYNAMIC_EDITTEXT_LIMIT,
				CommonEditActivity.EDIT_COMMON_LIMIT);
		intent.putExtra(
				CommonEditActivity.DYNAMIC_EDITTEXT_HINT, hint);
		intent.putExtra(EXTRA_SERVICE_ID, serviceId);
		intent.putExtra(COMMON_EDIT_RIGHT_BUTTON_TYPE, COMMON_EDIT_RIGHT_BUTTON_PUBLISH);
		intent.putExtra(EXTRA_GROUP_LIST, groupList);
		
		intent.putExtra(WEIBO_SYNC, isSyncWeibo);
		from.startActivity(intent);
	}
}
