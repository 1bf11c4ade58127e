/*
 * Decodes the my-comments reply the same way as the general comment reply: ErrorId, a comment
 * array from decodeComments, the IsSuccession flag, and then the echoed Aid and Tid, each exposed
 * by a getter.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.ps.DorrivelPSStruct.WINewsComment;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSGetMyCommentRsp extends DorrivelPSUASBase{

	public static final short GET_MY_COMMENT_RSP = 0x1005;
	private static final String TAG = "DorrivelPSGetMyCommentRsp";
	
	private byte mErrorId;
	private WINewsComment mComments[];
	private boolean mIsSuccession;
	
	/**
	 * 获取我的留言响应
	 * 反序列化json格式:
	 * "{"+"ErrorId:"+ 0+ ","+"CommentArray:" + CommentArray + "," 
	 * +"IsSuccession:"+ AID +"," +"Aid:" + Aid + "," +
	 * "Tid:"+ Tid + "}";
	 */
	public DorrivelPSGetMyCommentRsp(byte[] message) {
		super(GET_MY_COMMENT_RSP, message);
	}

	@Override
	protected int deserialize(byte[] message) {
		JSONObject jsonObj = decodeByte(message);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{"+jsonObj.toString()+"}");
		try {
			// ErrorId is narrowed to a byte, and a JSONException on any key leaves that key and
			// all later ones, including Aid and Tid, unset by this call.
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			mComments = decodeComments(jsonObj);
			mIsSuccession = jsonObj.getBoolean("IsSuccession");
			mAId = (short) jsonObj.getInt("Aid");
	        mTId = (short) jsonObj.getInt("Tid");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		// The buffer length is returned regardless of whether parsing succeeded.
		return message.length;
	}
	
	public byte getErrorId() {
		return mErrorId;
	}
	public WINewsComment[] getComments() {
		return mComments;
	}
	public boolean getIsSuccession() {
		return mIsSuccession;
	}	

}
