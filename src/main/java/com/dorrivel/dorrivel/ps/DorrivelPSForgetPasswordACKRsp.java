/*
 * Parses the reply with code 0x00a1 to DorrivelPSForgetPasswordACKReq, which sends the token, the
 * value and Pass. Only the error code, Aid and Tid are read from the decoded JSON.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSForgetPasswordACKRsp extends DorrivelPSUASBase {
	private static final String TAG = "DorrivelPSForgetPasswordACKRsp";
	public static final short FORGET_PASSWORD_ACK_RSP = 0x00a1;

	private byte mErrorId;

	public DorrivelPSForgetPasswordACKRsp(byte[] data) {
		super(FORGET_PASSWORD_ACK_RSP, data);
	}

	@Override
	protected int deserialize(byte[] data) {
		JSONObject jsonObj = decodeByte(data);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
		try {
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			this.mAId = (short) jsonObj.getInt("Aid");
			this.mTId = (short) jsonObj.getInt("Tid");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		// The full length is returned even when a key is missing; if "ErrorId" is absent, the
		// error code stays 0.
		return data.length;
	}

	public byte getErrorId() {
		return mErrorId;
	}
}
