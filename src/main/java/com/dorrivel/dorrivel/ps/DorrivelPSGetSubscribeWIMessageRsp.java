/*
 * Parses a message-list response into an error code, a continuation flag and one ContentValues per
 * message. The JSON keys are mapped to differently named entries, and absent optional fields get
 * defaults. deserialize runs the loop over the Messages array. The getters return the flag, the
 * error code and the array, which stays null when no messages were sent.
 */
package com.dorrivel.dorrivel.ps;

import android.content.ContentValues;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//401
public class DorrivelPSGetSubscribeWIMessageRsp extends DorrivelPSUASBase {
    
    private static final String TAG = "DorrivelPSGetSubscribeWIMessageRsp";
    private byte mErrorId;
    public static final short GET_SUBSCRIBE_WIMESSAGE_RSP = 0x0191;
    private String mMessages;
    private ContentValues[] mContentValues;
    private boolean mIsSuccession;
    public static final int MSG_STATE_OPENED = 0;
    public static final int MSG_STATE_CLOSED = 2;

	
    public DorrivelPSGetSubscribeWIMessageRsp(byte[] data) {
        super(GET_SUBSCRIBE_WIMESSAGE_RSP, data);
    }

    @Override
    protected int deserialize(byte[] data) {
        JSONObject jsonObj = decodeByte(data);
        DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
        JSONObject msgJSONObj = null;
        try {
            mErrorId = (byte) jsonObj.getInt("ErrorId");
            // IsSuccession is required: if it is missing, getBoolean throws before any message is
            // parsed, leaving mContentValues null and Aid and Tid unread.
            mIsSuccession = jsonObj.getBoolean("IsSuccession");
            // If Messages is absent or JSON null, mContentValues stays null, so the getter returns
            // null rather than an empty array.
            if (!jsonObj.isNull("Messages")) {
                mMessages = jsonObj.getString("Messages");
            	// The value is taken as text and parsed again as an array, so text that is not a
            	// JSON array throws here.
            	JSONArray jsonArray = new JSONArray(mMessages);
            	
            	int len = jsonArray.length();
            	mContentValues = new ContentValues[len];
            	for(int i = 0; i < len; i++){
            		// A ContentValues is created for every index before the element is checked, so
            		// an element that is not an object yields an empty entry rather than a null
            		// slot.
            		mContentValues[i] = new ContentValues();
            		msgJSONObj = jsonArray.optJSONObject(i);
            		
            		if(msgJSONObj != null){
	            		// EnterpriseId, MessageId, CanExpire and IsNew are read with throwing
	            		// getters. A missing one aborts the whole loop, leaving later slots null
	            		// while earlier ones stay filled.
	            		mContentValues[i].put(
	            				"EnterpriseId",
	            				msgJSONObj.getInt("EnterpriseId"));
	            		mContentValues[i].put(
	            				"MessageId",
	            				msgJSONObj.getInt("MessageId"));
	            		// The JSON key PublishTime is stored under ReleaseTime; without it the
	            		// entry gets 30.
	            		if(msgJSONObj.has("PublishTime")){
		            		mContentValues[i].put(
		            				"ReleaseTime",
		            				msgJSONObj.getInt("PublishTime"));
	            		}else{
	            			mContentValues[i].put(
	            					"ReleaseTime",
		            				30);
	            		}
	            		mContentValues[i].put(
	            				"MessageContent",
	            				getJsonString(msgJSONObj, "MessageContent"));
	            		
			            mContentValues[i].put(
			            		"PictureUrl",
			            		getJsonString(msgJSONObj, "Picture"));
			            
			            // ExpireFlag holds 1 or 0. StartTime and EndTime are written only when
			            // CanExpire is true, so entries that do not expire lack both keys.
			            mContentValues[i].put(
			            		"ExpireFlag",
			            		msgJSONObj.getBoolean("CanExpire") ? 1 : 0);
			            
			            if(msgJSONObj.getBoolean("CanExpire")){
			            	mContentValues[i].put(
			            			"StartTime",
			            			msgJSONObj.getInt("StartTime"));
			            	mContentValues[i].put(
			            			"EndTime", 
			            			msgJSONObj.getInt("EndTime"));
			            }
			            
			            mContentValues[i].put(
			            		"VedioPreview",
			            		getJsonString(msgJSONObj, "VedioPreview"));
			            		
			            
			            mContentValues[i].put(
			            		"VedioUrl",
			            		getJsonString(msgJSONObj, "VedioUrl"));
			            		
			            
			            mContentValues[i].put(
			            		"NewMessageFlag",
			            		msgJSONObj.getBoolean("IsNew") ? 1 : 0);
			            
			            // When present, CommentCount is stored as the text returned by
			            // getJsonString; otherwise the integer 0 is stored.
			            if(msgJSONObj.has("CommentCount")){
			            	mContentValues[i].put(
			            		"CommentNum",
			            		getJsonString(msgJSONObj, "CommentCount"));
			            }else{
			            	mContentValues[i].put(
			            			"CommentNum",
			            			0);
			            }
			            
			            if(msgJSONObj.has("CollectCount")){
				            mContentValues[i].put(
				            		"FavoriteNum",
				            		msgJSONObj.getInt("CollectCount"));
			            }else{
			            	mContentValues[i].put(
			            			"FavoriteNum",
				            		0);
			            }
			            // getBoolean("IsNew") above throws when the key is absent, so the key is
			            // present once this point is reached. The value ends up stored twice: as
			            // the 1/0 NewMessageFlag and as this boolean.
			            if(msgJSONObj.has("IsNew")){
			            	mContentValues[i].put(
			            			"IsNew",
			            			msgJSONObj.getBoolean("IsNew"));
			            }
			            // MsgState is copied only when present; the class constants name 0 as
			            // opened and 2 as closed.
			            if(msgJSONObj.has("MsgState")){
			            	mContentValues[i].put(
			            			"MsgState",
			            			msgJSONObj.getInt("MsgState"));
			            }
			            
			            mContentValues[i].put(
			            		"MessageSender",
			            		getJsonString(msgJSONObj, "Sender"));
			            mContentValues[i].put(
			            		"FavoriteFlag",
			            		0);
			            mContentValues[i].put(
			            		"MessageOwner",
			            		0);
            		}
            	}
            }
            mAId = (short) jsonObj.getInt("Aid");
            mTId = (short) jsonObj.getInt("Tid");
        } catch (JSONException e) {
            DorrivelDebug.Log(TAG, "deserialize error");
            e.printStackTrace();
        }
        
        return data.length;
    }
    
    public byte getErrorId() {
        return mErrorId;
    }
    
    public ContentValues[] getSubscribeWIMessageContentValues(){
    	return mContentValues;
    }
    
    public boolean isSuccession(){
    	return mIsSuccession;
    }
}
