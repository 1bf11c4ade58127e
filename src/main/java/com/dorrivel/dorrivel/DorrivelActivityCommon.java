/*
 * Static helpers shared by the app's activities. They check password input, update the message and
 * enterprise tables through the content resolver, and hold broadcast action names with senders
 * that tell other screens to refresh. They also run image capture. showImageSelectMenu leads to a
 * gallery pick or a camera capture, and createImageFile records temp paths in static fields that
 * processAfterCaptured and delTempImageFiles later delete. Results come back to the calling
 * Activity under the REQUEST_CODE_* values. Other helpers choose and cache an image server
 * address, turn emoji image spans into characters, and test permission bits. All state here lives
 * in static fields, so every screen that calls these methods sees the same values.
 */
package com.dorrivel.dorrivel;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.dorrivel.dorrivel.io.DorrivelContentURI;
import com.dorrivel.dorrivel.io.DorrivelDB;
import com.dorrivel.dorrivel.io.DorrivelProfile;
import com.dorrivel.dorrivel.util.EmojiUtil;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Every member shown is static, so callers use the class name directly and never need an instance.
 */
public class DorrivelActivityCommon {
	private static final String TAG = "DorrivelActivityCommon";
	/**
	 * Intent extra keys; the sending and receiving activities must use the same constant for a
	 * value to arrive.
	 */
	public static final String EXTRA_MESSAGE_ID = "MessageId";
	public static final String EXTRA_ENTERPRISE_ID = "EnterpriseId";
	public static final String EXTRA_COMMENT_ID = "CommentId";
	public static final String EXTRA_CID_TAG = "cid";
	public static final String EXTRA_GNAME_TAG = "name";
	public static final String EXTRA_DEFAULT_TAG = "default";
	public static final String EXTRA_PERMISSION_TAG = "permission";
    public static final String EXTRA_COUNT_TAG = "count";
    public static final String EXTRA_BROADCAST = "Broadcast";
    
    public static final String COMMON_EDIT_EXTRA_RETURN_STRING = "String";
    public static final String COMMENT_REPLY_EXTRA_RETURN_RESULT = "Result";
	/**
	 * Request codes 200 to 205 are all declared in this class, and each must stay distinct because
	 * a result handler tells results apart only by this number.
	 */
	public static final int REQUEST_CODE_COMMENT_REPLY_RESULT = 203;
	
	public static final String REGISTER_IDENTIFY_EXTRA_RETURN_RESULT = "Result";
	public static final int REQUEST_CODE_REGISTER_IDENTIFY_RESULT = 205;		
	public static final int REQUEST_CODE_COMMON_EDIT_RESULT = 204;
	
	public static final int IDENTIFY_CODE_LEN = 6;
	public static final int IDENTIFY_CODE_MIN_LEN = 4;
	/**
	 * Inclusive bounds applied by isValidPassWord.
	 */
	public static final int MIN_PASSWORD_LEN = 6;
	public static final int MAX_PASSWORD_LEN = 16;
	public static final int MAX_PICTURE_WALL_COUNT = 8;
	
	/**
	 * Cache filled by getImageServerAddress on its first successful lookup; nothing in this class
	 * resets it, so the chosen server is kept for the life of the process.
	 */
	public static String mImageServerAddr = null;
	
    /**
     * These indices must match the order of the choices array built in showImageSelectMenu,
     * because the click handler switches on the clicked position.
     */
    private static final int IMAGE_SELECT_MENU_SELECT_FORM_PHOTOS = 0;
    private static final int IMAGE_SELECT_MENU_TAKE_PHOTO = 1;
    private static final String IMAGE_RELATIVED_INTENT_DATA_TYPE = "image/*";
    public static final int REQUEST_CODE_RESULT_CAMERA_WITH_DATA = 200;
    public static final int REQUEST_CODE_RESULT_PHOTO_PICKED_WITH_DATA = 201;
    public static final int REQUEST_CODE_RESULT_PHOTO_CROP_WITH_DATA = 202;
    
    private static final String CAMERA_DIR = "Camera";
    private static final String JPEG_FILE_PREFIX = "IMG_";
    private static final String JPEG_FILE_SUFFIX = ".jpg";
    
    /**
     * Absolute path of the latest temp file made by createImageFile, deleted again in
     * processAfterCaptured.
     */
    public static String mCurrentPhotoPath = null;
    /**
     * Title given to the MediaStore row in getTakePhotoIntent; createImageFile sets it, so it must
     * run before the insert.
     */
    private static String mImageName = null;
    
    /**
     * Every temp file path ever created; delTempImageFiles deletes the files but never removes
     * entries from this list.
     */
    private static ArrayList<String> mTempFileList = new ArrayList<String>();
    
    /**
     * Appended to the external storage root by getWIImageDir.
     */
    private static final String WIMESSAGE_IMAGE_DIR = "/dorrivel/WI_IMAGE";
    
    //Image crop output size
    private static final int IMAGE_CROP_SIZE = 320;
    
	/**
	 * Broadcast action names; receivers match on these exact strings, so a spelling must never
	 * change on only one side.
	 */
	public static final String BROADCAST_NEW_NOTICE_COUNT_UPDATE = "BroadcaseNewNoticeCountUpdate";
	
	public static final String BRODCAST_COMMENT_LIST_REFRESH = "BrodcastCommentListRefresh";
	
	public static final String BRODCAST_MY_SERVICE_REFRESH = "BrodcastMyServiceRefresh";
	public static final String BRODCAST_ORIENTATION_CHANGE = "BrodcastOrientationChange";
	
	public static final String BRODCAST_MAINTAB_CHANGE_TAB = "BrodcastMainTabChangeTab";
	public static final String BRODCAST_MESSAGE_CHANGE_TAB = "BrodcastMessageChangeTab";
	public static final String BRODCAST_EXTRA_TAB_INDEX = "TabIndex";
	
	public static final String BRODCAST_EXTRA_LOGIN_RESULT = "LoginResult";
	public static final String BRODCAST_LOGIN_RESULT = "BrodcastLoginResult";
	public static final String BRODCAST_USER_INFORMATION_REFRESH = "BrodcastUserInformationRefresh";
	public static final String BRODCAST_SUBCRIBED_ENTERPRISE_REFRESH = "BrodcastSubscribedEnterpriseRefresh";
	public static final String BRODCAST_EXTRA_ENTERPRISE_ID = "EnterpriseId";
	public static final String BRODCAST_SUBCRIBED_ENTERPRISE_MSG_COUNT_REFRESH = "BrodcastSubscribedEnterpriseMsgCountRefresh";
	public static final String BRODCAST_FOLLOWED_STOP_SHAKE = "BrodcastFollowedStopShake";
	
	public static final String BRODCAST_CANCEL_SUBSCRIBED_ACTION = "BrodcastCancelSubscribedEnterprise";
	public static final String BRODCAST_ADD_CANCEL_FAVORITE_ACTION = "BrodcastAddCancelFavorite";
	
	public static final String BRODCAST_WI_MESSAGE_REFRESH = "BrodcastWiMessageRefresh";	
	
	public static final String BRODCAST_OFFLINE = "BrodcastOffline";
	
	public static final String BRODCAST_ENTERPRISE_PICTURE_WALL_REFRESH = "BrodcastEnterprisePictureWallRefresh";
	public static final String BRODCAST_COMMENT_AND_FAVORITE_COUNT = "BrodcastCommentAndFavoriteCount";
	public static final String BRODCAST_EXTRA_COMMENT_COUNT = "CommentCount";
	public static final String BRODCAST_EXTRA_FAVORITE_COUNT = "FavoriteCount";
	public static final String BRODCAST_EXTRA_MESSAGE_ID = "MessageId";
	
	public static final String HASHMAP_IMAGE = "Image";
	public static final String HASHMAP_IMAGE_PID = "ImagePId";
	public static final String HASHMAP_IMAGE_ID = "ImageId";
	
	public static final String COMPANY_SHOW_NAME_FIELD = "ServerName";
	
	/**
	 * Bit positions within the permission mask read by checkPermission, where position 0 is the
	 * least significant bit.
	 */
	public static final byte DORRIVEL_PERMISSION_SEND_WI_MESSAGE = 0;
	public static final byte DORRIVEL_PERMISSION_DELETE_WI_MESSAGE = 1;
	public static final byte DORRIVEL_PERMISSION_DELETE_COMMENT = 2;
	public static final byte DORRIVEL_PERMISSION_INVITE_USER = 3;
	public static final byte DORRIVEL_PERMISSION_VERIFY_USER = 4;
	public static final byte DORRIVEL_PERMISSION_DELETE_USER = 5;
	public static final byte DORRIVEL_PERMISSION_MODIFY_GROUP = 6;
	public static final byte DORRIVEL_PERMISSION_SEND_SMS = 7;
	
	/**
	 * Length bounds are inclusive: 6 and 16 characters pass, while 5 and 17 fail; a null argument
	 * throws on length().
	 */
	public static boolean isValidPassWord(String psw) {
		if (psw.length() < DorrivelActivityCommon.MIN_PASSWORD_LEN
				|| psw.length() > DorrivelActivityCommon.MAX_PASSWORD_LEN) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Both strings must first pass the length check, so two equal five-character passwords still
	 * return false.
	 */
	public static boolean isPassWordMatched(String psw1, String psw2) {
		if (isValidPassWord(psw1) && isValidPassWord(psw2)) {
			if (psw1.equals(psw2)) {
				return true;
			} else {
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Keeps favourite messages and drops the rest, then marks the survivors with owner 1, so a
	 * reload starts from favourites only.
	 */
	public static void updateDBOnReloadMessages(Context context) {
		DorrivelDebug.Log(TAG, "updateDBOnReloadMessages");
		
		//Clear table
		int favoriteFlag = 1;
		
		// Deletes every WIMessage row whose FavoriteFlag is not 1; the filter is built by string
		// concatenation.
		context.getContentResolver().delete(
				DorrivelContentURI.WIMessages.CONTENT_URI, "WIMessage.[FavoriteFlag]<>" + favoriteFlag, null);
		
		//Update table
		ContentValues values = new ContentValues();
		// Every remaining favourite row gets MessageOwner 1.
		values.put("MessageOwner", 1);				
		context.getContentResolver().update(
				DorrivelContentURI.WIMessages.CONTENT_URI, 
				values, 
				"WIMessage.[FavoriteFlag]=" + favoriteFlag, 
				null);						
	}
	
	/**
	 * Sets the reload flag, clears owner 2 from this enterprise's messages only when
	 * subscribedFlag is 0, then sends the same enterprise id and flag under two different actions.
	 */
	public static void notifyListUpdateAfterSubscribed(Context context, int enterpriseId, int subscribedFlag) {
		DorrivelProfile.getInstance(context).setBoolean("isNeedReloadMessages", true);
		
		if (subscribedFlag == 0) {//If user cancel subscribed, clear the enterprise's message owner in DB
			DorrivelDB dorrivelDB = new DorrivelDB(context);
			dorrivelDB.clearWiMessageOwner(2, enterpriseId);
		}		
		
		// Sent for both subscribing and unsubscribing, despite the action's name; receivers read
		// the "Subscribed" extra to tell the two apart.
		Intent intent = new Intent(BRODCAST_CANCEL_SUBSCRIBED_ACTION);
		intent.putExtra(BRODCAST_EXTRA_ENTERPRISE_ID, enterpriseId);
		intent.putExtra("Subscribed", subscribedFlag);		
		context.sendBroadcast(intent);
	
		sendBroadcastToFollowedView(context, enterpriseId, subscribedFlag);	
	}		
	
	/**
	 * Announces the new favourite flag without any message content attached.
	 */
	public static void sendBroadcastAddCancelFavorite(Context context, int messageId, int favoriteFlag) {
		Intent intent = new Intent(BRODCAST_ADD_CANCEL_FAVORITE_ACTION);
		intent.putExtra(BRODCAST_EXTRA_MESSAGE_ID, messageId);
		intent.putExtra("FavoriteFlag", favoriteFlag);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Copies one message row from the cursor's current position, so the caller must have moved the
	 * cursor onto a row, and every listed column must be in the query's projection. Returns null
	 * for a null cursor.
	 */
	public static ContentValues constructContentValuesFromCursor(
		    Cursor c, int favoriteFlag) {
		
		if (c == null) {
			return null;
		}
		
		ContentValues contentValues = new ContentValues();
		
		contentValues.put("MessageId", 
			c.getInt(c.getColumnIndex("MessageId")));	
		contentValues.put("MessageContent", 
			c.getString(c.getColumnIndex("MessageContent")));
		contentValues.put("EnterpriseId", 
			c.getInt(c.getColumnIndex("EnterpriseId")));
		contentValues.put("PictureUrl", 
			c.getString(c.getColumnIndex("PictureUrl")));
		contentValues.put("ReleaseTime", 
			c.getInt(c.getColumnIndex("ReleaseTime")));
		contentValues.put("CommentNum", 
			c.getInt(c.getColumnIndex("CommentNum")));
			
		contentValues.put("ExpireFlag", 
			c.getInt(c.getColumnIndex("ExpireFlag")));
		contentValues.put("StartTime", 
			c.getInt(c.getColumnIndex("StartTime")));
		contentValues.put("EndTime", 
			c.getInt(c.getColumnIndex("EndTime")));
			
		contentValues.put("VedioPreview", 
			c.getString(c.getColumnIndex("VedioPreview")));
		contentValues.put("VedioUrl", 
			c.getString(c.getColumnIndex("VedioUrl")));
			
		contentValues.put("FavoriteNum", 
			c.getInt(c.getColumnIndex("FavoriteNum")));
		contentValues.put("MessageSender", 
			c.getString(c.getColumnIndex("MessageSender")));
		
		// Taken from the argument rather than the cursor, so the copied row carries the caller's
		// new favourite state.
		contentValues.put("FavoriteFlag", favoriteFlag);		
		
		return contentValues;
	}
	
	/**
	 * Attaches the message row only when favoriteFlag is above 0; a null value still yields an
	 * empty list, and a flag of 0 or below attaches nothing.
	 */
	public static void sendBroadcastAddCancelFavorite(Context context, int messageId, int favoriteFlag, ContentValues value) {
		Intent intent = new Intent(BRODCAST_ADD_CANCEL_FAVORITE_ACTION);
		intent.putExtra(BRODCAST_EXTRA_MESSAGE_ID, messageId);
		intent.putExtra("FavoriteFlag", favoriteFlag);
		if (favoriteFlag > 0) {
			ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();
			if (value != null) {
				valueList.add(value);
			}
			// The ArrayList goes in as a Serializable extra, so receivers get back a list rather
			// than a single ContentValues.
			intent.putExtra("MessageContent", valueList);
		}
		context.sendBroadcast(intent);
	}	
	
	public static void sendBroadcastUserInformationRefresh(Context context) {
		Intent intent = new Intent(BRODCAST_USER_INFORMATION_REFRESH);
		context.sendBroadcast(intent);
	}

	public static void sendBroadcastFollowedStopShake(Context context) {
		Intent intent = new Intent(BRODCAST_FOLLOWED_STOP_SHAKE);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Uses a literal action string that is not among the constants above, so receivers must
	 * register for that same literal.
	 */
	public static void sendBroadcastToFollowedView(Context context, int enterpriseId, int subscribedFlag) {
		Intent intent = new Intent("SubcribedStatusChanged");
		intent.putExtra("EnterpriseId", enterpriseId);
		intent.putExtra("Subscribed", subscribedFlag);
		context.sendBroadcast(intent);
	}

	/**
	 * Flags the enterprise row with GroupChangeFlag 1, requests a message reload and clears owner
	 * 2 from that enterprise's messages.
	 */
	public static void UpdateDBAfterGroupChanged(Context context, int enterpriseId) {
		DorrivelDebug.Log(TAG, "UpdateDBAfterGroupChanged");
		DorrivelProfile.getInstance(context).setBoolean("isNeedReloadMessages", true);
		ContentValues values = new ContentValues();
		values.put("GroupChangeFlag", 1);		
		context.getContentResolver().update(DorrivelContentURI.DorrivelEnterpriseList.CONTENT_URI, 
				values, 
				"Enterprise.[EnterpriseId]=" + enterpriseId, 
				null);
		
		//update DB
		DorrivelDB dorrivelDB = new DorrivelDB(context);
		dorrivelDB.clearWiMessageOwner(2, enterpriseId);				
	}

	/**
	 * Empties the user table in the database and the user fields in the profile.
	 */
	public static void clearUserInfo(Context context) {
		DorrivelDB dBAdapter = new DorrivelDB(context);
		dBAdapter.clearUserTable();
		DorrivelProfile.getInstance(context).clearUserInfo();
	}
	
	/**
	 * On the first launch opens the introduction screen, and on later launches opens the main tab.
	 * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start either screen.
	 */
	public static void beforeEntryMainTab(Context context) {
		if (DorrivelProfile.getInstance(context).getBoolean("FirstUse", true)) {//If first user, show introduce
			Intent introduceIntent = new Intent(context, IntroduceActivity.class);
			introduceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(introduceIntent);
			// Cleared after the start, so only the first call ever shows the introduction.
			DorrivelProfile.getInstance(context).setBoolean("FirstUse", false);//Mark non-first-used
		} else {
			Intent intent = new Intent(context, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);			
		}
		
		// Reports success on both branches, so login listeners are told even when the introduction
		// is shown.
		loginResult(context, true);
	}
	
	public static void loginResult(Context context, boolean isSuccess) {
		Intent intent = new Intent(BRODCAST_LOGIN_RESULT);
		intent.putExtra(BRODCAST_EXTRA_LOGIN_RESULT, isSuccess);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Tries to create the directory, but only when external storage is mounted; the result of
	 * mkdirs is ignored.
	 */
	public static String getWIImageDir() {
		String dir = null;
		
		//Create the image folder if needed
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);   

		if (sdCardExist) {                               
			dir = Environment.getExternalStorageDirectory().toString();
			
			File file = new File(dir + WIMESSAGE_IMAGE_DIR);
			if (!file.exists()) {
				file.mkdirs();
			}			
		}
		
		// When external storage is not mounted, dir stays null and the result becomes
		// "null/dorrivel/WI_IMAGE". Callers get a path string in every case and must not assume it
		// exists.
		return new String(dir + WIMESSAGE_IMAGE_DIR);
	}
	
	/**
	 * Receivers read BRODCAST_EXTRA_TAB_INDEX to pick the tab.
	 */
	public static void sendMainTabChangeTabBroadcast(Context context, int index) {
		Intent it = new Intent(DorrivelActivityCommon.BRODCAST_MAINTAB_CHANGE_TAB);
		it.putExtra(DorrivelActivityCommon.BRODCAST_EXTRA_TAB_INDEX, index);
		context.sendBroadcast(it);
	}
	
	public static void sendMessageChangeTabBroadcast(Context context, int index) {
		Intent it = new Intent(DorrivelActivityCommon.BRODCAST_MESSAGE_CHANGE_TAB);
		it.putExtra(DorrivelActivityCommon.BRODCAST_EXTRA_TAB_INDEX, index);
		context.sendBroadcast(it);
	}	
	
	public static void sendCommentListRefreshBroadcast(Context context) {
		Intent it = new Intent(DorrivelActivityCommon.BRODCAST_COMMENT_LIST_REFRESH);
		context.sendBroadcast(it);
	}
	
	public static void sendNewNoticeCountBroadcast(Context context) {
		Intent it = new Intent(DorrivelActivityCommon.BROADCAST_NEW_NOTICE_COUNT_UPDATE);
		context.sendBroadcast(it);
	}
	
	public static void sendMyServiceRefreshBroadcast(Context context) {
		Intent it = new Intent(DorrivelActivityCommon.BRODCAST_MY_SERVICE_REFRESH);
		context.sendBroadcast(it);
	}

	public static void sendEnterprisePictureWallRefreshBroadcast(Context context, int enterpriseId) {
		Intent it = new Intent(DorrivelActivityCommon.BRODCAST_ENTERPRISE_PICTURE_WALL_REFRESH);
		it.putExtra(BRODCAST_EXTRA_ENTERPRISE_ID, enterpriseId);		
		context.sendBroadcast(it);		
	}
	
	public static void sendSubscribedEnterpriseMsgCountRefreshBroadcast(Context context) {
		Intent it = new Intent(DorrivelActivityCommon.BRODCAST_SUBCRIBED_ENTERPRISE_MSG_COUNT_REFRESH);
		context.sendBroadcast(it);
	}
	
	public static void sendSubscribedEnterpriseRefreshBroadcast(Context context) {
		Intent it = new Intent(DorrivelActivityCommon.BRODCAST_SUBCRIBED_ENTERPRISE_REFRESH);
		context.sendBroadcast(it);
	}
	
	public static void sendWiMessageRefreshBroadcast(Context context) {
		Intent it = new Intent(DorrivelActivityCommon.BRODCAST_WI_MESSAGE_REFRESH);
		context.sendBroadcast(it);
	}

	/**
	 * Always true, so isSupportOfflineAutoLogin depends on the profile alone.
	 */
	public static boolean isSupportOfflineMode() {
		return true;
	}
	
	/**
	 * True when isAutoLogin is set or missing (the default is true) and a non-empty account is
	 * stored.
	 */
	public static boolean isSupportOfflineAutoLogin(Context context) {
		if (isSupportOfflineMode() 
				&& DorrivelProfile.getInstance(context).getBoolean("isAutoLogin", true) 
				&& DorrivelProfile.getInstance(context).getString("account", "").equals("") == false) {
			return true;
		}
		
		return false;
	}

    /**
     * A sid of 0 or below returns false without a query; otherwise any system message row with
     * that sid gives true, and the cursor is closed on both paths.
     */
    public static boolean isNoticeIdExist(Context context, int sid) {
	    boolean ret = false;
	    if (sid <= 0) {
	    	return ret;
	    }
	    
	    DorrivelDebug.Log("system", "sid = " + sid);
	    
	    String[] projection = {"*"};
	    Cursor c = context.getContentResolver().query(DorrivelContentURI.WISystemMessage.CONTENT_URI, 
	        projection, 
	        "sid=" + sid, 
	        null, 
	        null);
	    
	    if (c.getCount() > 0) {
		    DorrivelDebug.Log("system", "found");		    
	    	c.close();
	    	return true;
	    }
	    
	    c.close();
	    return false;
	}
 
	/**
	 * Shows a two-item list dialog; picking an item dismisses it and starts the matching flow,
	 * whose result returns to the context, which must be an Activity.
	 */
	public static void showImageSelectMenu(final Context context) {
		final Context dialogContext = new ContextThemeWrapper(context, android.R.style.Theme_Light);
		
		String[] choices;
		choices = new String[2];
		choices[0] = context.getString(R.string.select_from_albums);
		choices[1] = context.getString(R.string.photo);
		final ListAdapter adapter = new ArrayAdapter<String>(dialogContext, 
				android.R.layout.simple_list_item_1, choices);

		final AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle(context.getString(R.string.upload_image));
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				switch (which) {
				case IMAGE_SELECT_MENU_SELECT_FORM_PHOTOS:
					doPickPhotoFromGallery(context);				
					break;
				case IMAGE_SELECT_MENU_TAKE_PHOTO:
					// The camera path needs mounted external storage; otherwise only a toast is
					// shown.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						takePhoto(context);
					} else {
						Toast.makeText(dialogContext, "没有SD卡", Toast.LENGTH_LONG).show();
					}

					break;
				default:
					break;
				}


			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}	  

	/**
	 * Creates DCIM and then DCIM/Camera under the external storage root. mkdir makes a single
	 * level, so DCIM must exist before Camera.
	 */
	private static File getAlbumDir() {
		File storageDir = Environment.getExternalStorageDirectory();
		
		File dcim = new File(storageDir, "DCIM");
		if (!dcim.exists()) {
			dcim.mkdir();
		}
		
		File dcimCamera = new File(dcim, CAMERA_DIR);
		if (!dcimCamera.exists()) {
			dcimCamera.mkdir();
		}	
		
		return dcimCamera;
	}  
	
	/**
	 * Makes an empty JPEG in DCIM/Camera. createTempFile inserts random digits, giving names like
	 * IMG_<stamp>_<digits>.jpg, while mImageName stays IMG_<stamp>.jpg. On IOException this
	 * returns null and mCurrentPhotoPath keeps its previous value.
	 */
	public static File createImageFile() {
		// Create an image file name
		String timeStamp = 
		    new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
		
		File image = null;
		// Set before the try, so it changes even when file creation fails.
		mImageName = JPEG_FILE_PREFIX + timeStamp + JPEG_FILE_SUFFIX;
		try {
			image = File.createTempFile(
			    imageFileName, 
			    JPEG_FILE_SUFFIX, 
			    getAlbumDir()
			);
		} catch (IOException e) {
		    e.printStackTrace();
		}
		
		// Remember the temp file so it can be deleted later
		if(image != null) {
		    mCurrentPhotoPath = image.getAbsolutePath();
		    mTempFileList.add(mCurrentPhotoPath);
		}
		
		DorrivelDebug.Log(TAG, "mCurrentPhotoPath : " + mCurrentPhotoPath);
		
		return image;
	}  
	
	/**
	 * Calls createImageFile for its side effects. The temp file's Uri is only logged, and
	 * EXTRA_OUTPUT points at a new MediaStore row titled mImageName, so the camera writes there.
	 */
	public static Intent getTakePhotoIntent(Context context) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 

		File image = createImageFile();		
		if (image != null) {
			Uri fileUri = Uri.fromFile(image);   
			DorrivelDebug.Log(TAG, "fileUri : " + fileUri.toString());
		}

		ContentValues values = new ContentValues();   
		values.put(MediaStore.Images.Media.TITLE, mImageName);   
		// insert returns the content Uri of the new row, which becomes the capture target.
		Uri outputUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);   
		DorrivelDebug.Log(TAG, "outputUri : " + outputUri.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);  

		return intent;
	}
	  
	/**
	 * The cast requires an Activity context; the photo result arrives under
	 * REQUEST_CODE_RESULT_CAMERA_WITH_DATA.
	 */
	public static void takePhoto(Context context) {
		final Intent takePictureIntent = getTakePhotoIntent(context);
		
		((Activity) context).startActivityForResult(takePictureIntent, 
			REQUEST_CODE_RESULT_CAMERA_WITH_DATA);

	}
	
	/**
	 * Deletes each recorded path that still exists; a path already gone is skipped.
	 */
	public static void delTempImageFiles() {
		File delFile;		
		for (String e : mTempFileList) {
			delFile = new File(e);
			if (delFile.exists()) {
				delFile.delete();
			}
		}
	}
	
	/**
	 * Deletes the current and all recorded temp files. Then it returns the _ID of the first row
	 * when MediaStore images are sorted by _ID descending, which is taken to be the row just
	 * filled by the camera.
	 */
	public static Long processAfterCaptured(Context context) {
		if (mCurrentPhotoPath != null) {
			File delFile = new File(mCurrentPhotoPath);
			if (delFile.exists()) {
				delFile.delete();
			}
		}
		
		delTempImageFiles();		
		
		String[] projection = new String[] {  
		       MediaStore.Images.Media._ID, };  
		String sort;  
		sort = MediaStore.Images.Media._ID + " DESC";  
		Long id = null;   
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, sort);  
		
		
		cursor.moveToFirst();
		id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
		cursor.close();
		
		if (id != null) {
			DorrivelDebug.Log(TAG, "id : " + id.toString());
		}
		
		return id;
	}
	
	/**
	 * The cast requires an Activity context; the picked image arrives under
	 * REQUEST_CODE_RESULT_PHOTO_PICKED_WITH_DATA.
	 */
	public static void doPickPhotoFromGallery(Context context) {
		final Intent intent = getPhotoPickIntent();
		((Activity) context).startActivityForResult(intent, 
			REQUEST_CODE_RESULT_PHOTO_PICKED_WITH_DATA);
	}

	public static Intent getPhotoPickIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			IMAGE_RELATIVED_INTENT_DATA_TYPE);

		return intent;
	}
	
	/**
	 * Asks for a 1:1 crop scaled to IMAGE_CROP_SIZE on each side; return-data true asks for the
	 * bitmap in the result extras instead of a file.
	 */
	public static Intent getUriPhotoCropIntent(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_RELATIVED_INTENT_DATA_TYPE);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", IMAGE_CROP_SIZE);
		intent.putExtra("outputY", IMAGE_CROP_SIZE);
		intent.putExtra("return-data", true);
		
		return intent;
	}
	
	public static String getImageServerAddress(Context context) {
		if (mImageServerAddr != null) {
			return mImageServerAddr;
		}
		
		String imageServer = null;
		ArrayList<String> imageUrlList = new ArrayList<String>();
		
	    ContentResolver cr = context.getContentResolver(); 
	    
		String[] projection = new String[] { "PictureServer.*"}; 
		
		//Get image server list
		Cursor cursor = cr.query(DorrivelContentURI.WIImageServer.CONTENT_URI,
			projection, 
			null, 
			null, 
			null);
		
		int imageServerListLen = cursor.getCount(); 
		
		if (imageServerListLen > 0) {
			
			while (cursor.moveToNext()) {
				imageUrlList.add(cursor.getString(cursor.getColumnIndex("Ip")));
			}
			
			cursor.close();
			
			//If more than 1 image server, random choose one
			if (1 == imageServerListLen) {
				imageServer = new String("http://" + imageUrlList.get(0));
				mImageServerAddr = imageServer;
			} else {
				Random r = new Random();
				// Example: with three servers and nextInt giving -7, abs gives 7, and 7 % 3 = 1
				// picks the second entry.
				int serverIndex = Math.abs(r.nextInt()) % imageServerListLen;
				imageServer = new String("http://" + imageUrlList.get(serverIndex));	
				mImageServerAddr = imageServer;
			}
		} else {
			cursor.close();
		}
		
	
		return imageServer;
	}
	
	/**
	 * Linear search that compares each Integer's decimal text with id and returns the first match.
	 * No match returns 0, which is the same as a match at the first position.
	 */
	public static int getEmojiIndexById(String id, ArrayList<Integer> list) {
		int size = list.size();
		for(int index = 0; index < size; ++index) {
			if(list.get(index).toString().equals(id)) {
				return index;
			}
		}
		return 0;
	}
	
	/**
	 * Wraps the text in a new builder, so the Editable passed in keeps its spans unchanged.
	 */
	public static SpannableStringBuilder replaceEmojiToUnicodeChar(Editable text, ArrayList<Integer> emojiList) {
		return replaceEmojiToUnicodeChar(new SpannableStringBuilder(text), emojiList);
	}
	
	/**
	 * Same as the Editable overload, for any CharSequence.
	 */
	public static SpannableStringBuilder replaceEmojiToUnicodeChar(CharSequence text, ArrayList<Integer> emojiList) {
		return replaceEmojiToUnicodeChar(new SpannableStringBuilder(text), emojiList);
	}
	
	/**
	 * The spans array is fetched once, but each span's start and end are read just before its
	 * replacement, so earlier replacements that shift the text do not misplace later ones.
	 */
	public static SpannableStringBuilder replaceEmojiToUnicodeChar(SpannableStringBuilder ssb, ArrayList<Integer> emojiList) {
		ImageSpan[] spans = ssb.getSpans(0, ssb.length(), ImageSpan.class);
		DorrivelDebug.Log(TAG, "replaceEmojiToUnicodeChar ssb.length[" + ssb.length() + "] spans len[" + spans.length + "]");		
		for (int i = 0; i < spans.length; i++) {
			int start = ssb.getSpanStart(spans[i]);
			int end = ssb.getSpanEnd(spans[i]);
			String sourceId = spans[i].getSource();
			// Drops the source's last character before the lookup; for example, a source of "105a"
			// is looked up as "105".
			int index = getEmojiIndexById(sourceId.substring(0, sourceId.length() - 1), emojiList);

			// getEmojiName's result is parsed as hexadecimal; if it returned "e415", the char
			// 0xE415 replaces the whole span.
			int unicodeValue = Integer.parseInt(EmojiUtil.getEmojiName(index), 16);
			char[] c = new char[1];
			c[0] = (char)unicodeValue;
			CharSequence emojiChar = new String(c);
			ssb.replace(start, end, emojiChar);
			ssb.removeSpan(spans[i]);
		}
		
		return ssb;
	}
	
	/**
	 * True when any item holds an ImageId key; an empty list gives false.
	 */
	public static boolean hasAddPicture(ArrayList<HashMap<String, Object>> itemList) {
		for (int i = 0; i < itemList.size(); i++) {
			if (itemList.get(i).containsKey(DorrivelActivityCommon.HASHMAP_IMAGE_ID)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * True only when a running process has this package's name and foreground importance; a null
	 * process list counts as not foreground.
	 */
	public static boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			DorrivelDebug.Log(TAG, "isAppOnForeground appProcesses null false");
			return false;
		}

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(context.getPackageName()) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				// 运行在前台
				DorrivelDebug.Log(TAG, "isAppOnForeground true");
				return true;
			}
		}
		
		DorrivelDebug.Log(TAG, "isAppOnForeground false");
		return false;
	}
	
	public static boolean checkPermission(int permission, byte checkBit) {
		// Reads bit checkBit of the permission mask, counting from the least significant bit.
		// Example: permission 0x88 with DORRIVEL_PERMISSION_SEND_SMS (7) gives (0x88 >> 7) & 1 = 1,
		// so the check passes; with DORRIVEL_PERMISSION_INVITE_USER (3) it also passes, and with bit
		// 0 it fails. Bits above 31 are meaningless because an int shift uses only the low five
		// bits of the count.
		int result = ((permission >> checkBit) & 0x1);
		DorrivelDebug.Log(TAG, "checkPermission permission [" + permission + "] result[" + result + "] checkBit[" + checkBit + "]");
		return (result == 1) ? true : false;
	}	
}
