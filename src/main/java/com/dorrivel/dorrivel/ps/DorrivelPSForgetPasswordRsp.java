/*
 * Parses the reply with code 0x0097. deserialize decodes and logs the JSON, then reads the error
 * code, AuthorizedTime, Aid and Tid. Last, it turns the AuthorizeToken string into a UUID, which
 * getAuthorizeToken hands on for DorrivelPSForgetPasswordACKReq.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSForgetPasswordRsp extends DorrivelPSUASBase {
	private static final String TAG = "DorrivelPSForgetPasswordRsp";
	public static final short FORGET_PASSWORD_RSP = 0x0097;

	private byte mErrorId;
	private UUID mAuthorizeToken;
	private int mAuthorizedTime;

	public DorrivelPSForgetPasswordRsp(byte[] data) {
		super(FORGET_PASSWORD_RSP, data);
	}

	@Override
	protected int deserialize(byte[] data) {
		JSONObject jsonObj = decodeByte(data);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
		try {
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			mAuthorizedTime = jsonObj.getInt("AuthorizedTime");
			this.mAId = (short) jsonObj.getInt("Aid");
			this.mTId = (short) jsonObj.getInt("Tid");
			// Since this read comes last, a malformed string that makes UUID.fromString throw
			// IllegalArgumentException, caught below, leaves the earlier fields set and only the
			// token null.
			mAuthorizeToken = UUID.fromString(jsonObj.getString("AuthorizeToken"));
		} catch (JSONException | IllegalArgumentException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		return data.length;
	}

	public byte getErrorId() {
		return mErrorId;
	}

	public UUID getAuthorizeToken() {
		return mAuthorizeToken;
	}

	public int getAuthorizedTime() {
		return mAuthorizedTime;
	}
}
