/*
 * Parses the reply with code 0x01d7, one above the comment request's code: deserialize decodes the
 * bytes to JSON, logs them whole, and reads the error code, CommentVersion, Aid and Tid in that
 * order.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSCommentNewsRsp extends DorrivelPSUASBase {
	private static final String TAG = "DorrivelPSCommentNewsRsp";
	public static final short COMMENT_NEWS_RSP = 0x01d7;

	private byte mErrorId;
	private int mCommentVersion;

	public DorrivelPSCommentNewsRsp(byte[] data) {
		super(COMMENT_NEWS_RSP, data);
	}

	@Override
	protected int deserialize(byte[] data) {
		JSONObject jsonObj = decodeByte(data);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
		try {
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			mCommentVersion = jsonObj.getInt("CommentVersion");
			this.mAId = (short) jsonObj.getInt("Aid");
			this.mTId = (short) jsonObj.getInt("Tid");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		// The full input length is returned whether or not every key was found, so a failed read
		// shows only as fields left at 0.
		return data.length;
	}

	public byte getErrorId() {
		return mErrorId;
	}

	public int getCommentVersion() {
		return mCommentVersion;
	}

}
