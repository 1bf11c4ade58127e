/*
 * Decodes the favorites reply and turns it into Android ContentValues rows. deserialize fills an
 * array of WIFavoriteNewsMessage from MessageList and reads Version, ErrorId, Aid and Tid.
 * getFavoriteMessagesContentValues then maps each message to one ContentValues. The converter
 * depends on the list that deserialize fills; while that list is null or empty, it returns null.
 */
package com.dorrivel.dorrivel.ps;

import android.content.ContentValues;

import com.dorrivel.dorrivel.ps.DorrivelPSStruct.WIFavoriteNewsMessage;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSGetFavoriteMessageRsp extends DorrivelPSUASBase {
	
	public static final short GET_FAVORITE_MESSAGE_RSP = 0x01eb;
	
	private static final String TAG = "DorrivelPSGetFavoriteMessageRsp";

	private WIFavoriteNewsMessage[] mMessageList;
	private byte mErrorId;
	private int mVersion;
	
	/**
	 * 获取收藏信息响应
	 * 反序列化json格式:
	 * "{"+"MessageList:"+ messageList+ ","+"Tid:" + Tid 
	   + "," +"ErrorId:"+ errorId + "," +  "Aid:" + Aid + "," +
	   "Version:"+ Version+ "}";
	 */
	public DorrivelPSGetFavoriteMessageRsp(byte[] message) {
		super(GET_FAVORITE_MESSAGE_RSP, message);
	}

	@Override
	protected int deserialize(byte[] message) {
		JSONObject jsonObj = decodeByte(message);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{"+jsonObj.toString()+"}");
		try {
			// MessageList is optional: when it is absent or JSON null, the list stays null, and
			// Version and the remaining keys are still read below.
			if(!jsonObj.isNull("MessageList")) {
				String messageList  = jsonObj.getString("MessageList");
				JSONArray jsonArray = new JSONArray(messageList);
				int len = jsonArray.length();
				mMessageList = new WIFavoriteNewsMessage[len];
				for(int i = 0;i < len;i++) {
					mMessageList[i] = new WIFavoriteNewsMessage();
					JSONObject favoriteMessageJSONObj = jsonArray.optJSONObject(i);
					// Non-object entries leave a default WIFavoriteNewsMessage in their slot, but
					// a missing key in any object entry aborts the whole parse, skipping Version,
					// ErrorId, Aid and Tid.
					if(favoriteMessageJSONObj != null) {
						mMessageList[i].mMessageId = favoriteMessageJSONObj.getInt("MessageId");
						mMessageList[i].mMessageContent = getJsonString(favoriteMessageJSONObj, "MessageContent");
						mMessageList[i].mEnterpriseId = favoriteMessageJSONObj.getInt("EnterpriseId");
						mMessageList[i].mPicture = getJsonString(favoriteMessageJSONObj, "Picture");
						mMessageList[i].mPublishTime = favoriteMessageJSONObj.getInt("PublishTime");
						mMessageList[i].mCommentCount = favoriteMessageJSONObj.getInt("CommentCount");
						mMessageList[i].mCanExpire = favoriteMessageJSONObj.getBoolean("CanExpire");
						mMessageList[i].mStartTime = favoriteMessageJSONObj.getInt("StartTime");
						mMessageList[i].mEndTime = favoriteMessageJSONObj.getInt("EndTime");
						mMessageList[i].mVedioPreview = getJsonString(favoriteMessageJSONObj, "VedioPreview");
						mMessageList[i].mVedioUrl = getJsonString(favoriteMessageJSONObj, "VedioUrl");
						mMessageList[i].mCollectCount = favoriteMessageJSONObj.getInt("CollectCount");
						mMessageList[i].mIsDelete = favoriteMessageJSONObj.getBoolean("IsDelete");
					}		
				}
			}
			// Here ErrorId is read after the list, so a malformed list also leaves the error code
			// unset.
			mVersion = jsonObj.getInt("Version");
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			mAId = (short) jsonObj.getInt("Aid");
	        mTId = (short) jsonObj.getInt("Tid");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		return message.length;
	}

	public ContentValues[] getFavoriteMessagesContentValues() {
		// Both a null list (nothing parsed) and a zero-length array give null rather than an empty
		// array, so callers must check for null.
		if(mMessageList == null || mMessageList.length <= 0) {
			return null;
		} 
		ContentValues[] values = new ContentValues[mMessageList.length];
		for(int i = 0;i < mMessageList.length;i++) {
			values[i] = new ContentValues();
			values[i].put("MessageId", mMessageList[i].mMessageId);
			values[i].put("MessageContent", mMessageList[i].mMessageContent);
			values[i].put("EnterpriseId", mMessageList[i].mEnterpriseId);
			// Several column keys differ from the JSON names: Picture is stored as PictureUrl,
			// PublishTime as ReleaseTime, CommentCount as CommentNum, CanExpire as ExpireFlag,
			// CollectCount as FavoriteNum and IsDelete as MessageOwner.
			values[i].put("PictureUrl", mMessageList[i].mPicture);
			values[i].put("ReleaseTime", mMessageList[i].mPublishTime);
			values[i].put("CommentNum", mMessageList[i].mCommentCount);
			values[i].put("ExpireFlag", mMessageList[i].mCanExpire);
			values[i].put("StartTime", mMessageList[i].mStartTime);
			values[i].put("EndTime", mMessageList[i].mEndTime);
			values[i].put("VedioPreview", mMessageList[i].mVedioPreview);
			values[i].put("VedioUrl", mMessageList[i].mVedioUrl);
			values[i].put("FavoriteNum", mMessageList[i].mCollectCount);
			values[i].put("MessageOwner", mMessageList[i].mIsDelete);
		}
		return values;
	}
	
	public byte getErrorId() {
		return mErrorId;
	}
	
	public int getVersion() {
		return mVersion;
	}

}
