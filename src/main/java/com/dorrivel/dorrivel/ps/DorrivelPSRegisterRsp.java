/*
 * Decodes the registration reply from JSON. It stores the error id, the authorize type (image or
 * SMS constants), the authorized time and the authorize token as a UUID, along with the server's
 * Aid and Tid.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSRegisterRsp extends DorrivelPSUASBase {

	public static final short REGISTER_RSP_AID = 101;
	private static final String TAG = "DorrivelPSRegisterRsp";
	public static final byte AUTHORIZE_TYPE_IMAGE = 0x00;
	public static final byte AUTHORIZE_TYPE_SMS = 0x01;
	private byte mErrorId;
	private byte mAuthorizeType;
	private int mAuthorizedTime;
	private UUID mAuthorizeToken;

	public DorrivelPSRegisterRsp(byte[] data) {
		super(REGISTER_RSP_AID, data);
	}

	@Override
	protected int deserialize(byte[] data) {
		JSONObject jsonObj = decodeByte(data);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
		// Fields are read in order, and the first failure stops the rest, leaving them at their
		// defaults.
		try {
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			mAuthorizeType = (byte) jsonObj.getInt("AuthorizeType");
			mAuthorizedTime = jsonObj.getInt("AuthorizedTime");
			mAId = (short) jsonObj.getInt("Aid");
			mTId = (short) jsonObj.getInt("Tid");
			// The token is read last. A malformed UUID string makes fromString throw
			// IllegalArgumentException, which is caught with JSONException, so every other field
			// is already set and the token stays null.
			mAuthorizeToken = UUID
					.fromString(jsonObj.getString("AuthorizeToken"));

		} catch (JSONException | IllegalArgumentException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		return data.length;
	}

	public byte getErrorId() {
		return mErrorId;
	}

	public byte getAuthorizeType() {
		return mAuthorizeType;
	}

	public UUID getAuthorizeToken() {
		return mAuthorizeToken;
	}

	public int getAuthorizedTime() {
		return mAuthorizedTime;
	}
}
