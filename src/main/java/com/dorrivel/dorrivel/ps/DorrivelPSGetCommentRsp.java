/*
 * Decodes a comment-list reply. The base constructor receives the raw bytes, and deserialize turns
 * them into an error code, a comment array, a continuation flag and the echoed Aid and Tid, which
 * the getters expose.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.ps.DorrivelPSStruct.WINewsComment;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSGetCommentRsp extends DorrivelPSUASBase{

	public static final short GET_COMMENT_RSP = 0x01c3;
	private static final String TAG = "DorrivelPSGetCommentRsp";
	
	private byte mErrorId;
	private WINewsComment mComments[];
	private boolean mIsSuccession;
	
	/**
	 * 获取留言响应
	 * 反序列化json格式:
	 * "{"+"ErrorId:"+ 0+ ","+"CommentArray:" + CommentArray + "," 
	 * +"IsSuccession:"+ AID +"," +"Aid:" + Aid + "," +
	 * "Tid:"+ Tid + "}";
	 */
	public DorrivelPSGetCommentRsp(byte[] message) {
		super(GET_COMMENT_RSP, message);
	}

	@Override
	protected int deserialize(byte[] message) {
		JSONObject jsonObj = decodeByte(message);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{"+jsonObj.toString()+"}");
		try {
			// The int is narrowed to a byte, so only its low eight bits survive; for example, 300
			// becomes 44.
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			mComments = decodeComments(jsonObj);
			mIsSuccession = jsonObj.getBoolean("IsSuccession");
			// Keys are read in order, and any JSONException skips the rest, so Aid and Tid, read
			// last, are set here only when every earlier key parsed.
			mAId = (short) jsonObj.getInt("Aid");
	        mTId = (short) jsonObj.getInt("Tid");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		// The whole buffer length is returned whether or not parsing succeeded.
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
