/*
 * Parses the reply with code 0x01b9: deserialize decodes and logs the JSON, then reads the error
 * code, the enterprise and message ids, the comment count, the "FCount" value, and the Aid and
 * Tid, in that order, within one try.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSGetCommentCountRsp extends DorrivelPSUASBase {
	private static final String TAG = "DorrivelPSGetCommentCountRsp";
	public static final short GET_COMMENT_COUNT_RSP = 0x01b9;

	private byte mErrorId;
	private int mEnterpriseId;
	private int mMessageId;
	private int mCommentCount;
	private int mFavoriteCount;

	public DorrivelPSGetCommentCountRsp(byte[] data) {
		super(GET_COMMENT_COUNT_RSP, data);
	}

	@Override
	protected int deserialize(byte[] data) {
		JSONObject jsonObj = decodeByte(data);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
		try {
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			this.mEnterpriseId = jsonObj.getInt("EnterpriseId");
			mMessageId = jsonObj.getInt("MessageId");
			mCommentCount = jsonObj.getInt("CommentCount");
			// The reply key is "FCount", and its value is what getFavoriteCount returns. If it is
			// missing, FCount stays 0, Aid and Tid are not read, and the earlier fields keep what
			// was read.
			mFavoriteCount = jsonObj.getInt("FCount");
			this.mAId = (short) jsonObj.getInt("Aid");
			this.mTId = (short) jsonObj.getInt("Tid");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		return data.length;
	}

	public byte getErrorId() {
		return mErrorId;
	}

	public int getEnterpriseId() {
		return mEnterpriseId;
	}

	public int getMessageId() {
		return mMessageId;
	}

	public int getCommentCount() {
		return mCommentCount;
	}

	public int getFavoriteCount() {
		return mFavoriteCount;
	}

}
