/*
 * Reads the reply to the set-user-info request: the base constructor passes the received bytes to
 * deserialize, which parses them as JSON and keeps the error number and user-info version for the
 * getters.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSSetUserInforRsp extends DorrivelPSUASBase{
	public static final short SET_USER_INFOR_RSP_AID = 0x00D3;
	private static final String TAG = "DorrivelPSSetUserInforRsp";
	private byte mErrorId;
	private byte mUserInfoVersion;
	public DorrivelPSSetUserInforRsp(byte[] buf) {
		super(SET_USER_INFOR_RSP_AID, buf);
	}

	@Override
	protected int deserialize(byte[] buf) {
		JSONObject jsonObj = decodeByte(buf);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{"+jsonObj.toString()+"}");
		try {
			// The value is narrowed to byte, so 200 in the JSON reads back as -56.
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			mUserInfoVersion = (byte) jsonObj.getInt("UserInfoVersion");
			mAId = (short) jsonObj.getInt("Aid");
			mTId = (short) jsonObj.getInt("Tid");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();

		}
		// The whole buffer is reported as consumed, whether or not parsing succeeded.
		return buf.length;
	}

	public byte getErrorId() {
		return mErrorId;
	}
	public byte getUserInfoVersion(){
		return mUserInfoVersion;
	}

}
