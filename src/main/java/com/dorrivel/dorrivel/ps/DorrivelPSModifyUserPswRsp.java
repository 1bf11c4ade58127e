/*
 * Decodes the password change reply (Aid 241, request 240) into an error code plus the Aid and
 * Tid.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSModifyUserPswRsp extends DorrivelPSUASBase {

	public static final short MODIFY_USER_PASSWORD_RSP = 241;
	/**
	 * The tag comes from the class's simple name, so it follows a rename.
	 */
	private static final String TAG = DorrivelPSModifyUserPswRsp.class.getSimpleName();
	// 参数
	private byte mErrorId;

	public DorrivelPSModifyUserPswRsp(byte[] contentByte) {
		super(MODIFY_USER_PASSWORD_RSP, contentByte);
	}

	@Override
	protected int deserialize(byte[] contentByte) {
		JSONObject jsonObj = decodeByte(contentByte);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
		
		try {
			mAId = (short)jsonObj.getInt("Aid");
			mTId = (short)jsonObj.getInt("Tid");
			// ErrorId comes after Aid and Tid, so if either is missing the thrown JSONException
			// leaves it at its default 0 and getErrorId returns 0.
			mErrorId = (byte)jsonObj.getInt("ErrorId");			
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		
		return contentByte.length;
	}
	
	public byte getErrorId() {
		return mErrorId;
	}

}
