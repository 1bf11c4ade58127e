/*
 * Builds a registration request. The constructor draws a fresh transaction id from the shared
 * DorrivelPS counter and hashes the password at once. serialize then sends the username, the
 * hashed password and the user type as JSON.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelMD5Encode;

import java.util.HashMap;

public class DorrivelPSRegisterReq extends DorrivelPSUACBase {

	public static final short REGISTER_REQ_AID = 100;
	private String mUserName;
	private String mPassword;
	private byte mUserType;
	public static final byte USER_TYPE_PERSONAL = 0x00;
	public static final byte USER_TYPE_ENTERPRISE = 0x01;

	public DorrivelPSRegisterReq(String username, String psw) {
		super(REGISTER_REQ_AID);
		// Each new request takes the next id from the shared counter, so the reply can be matched
		// by Tid.
		mTId = DorrivelPS.getAndUpdateTid();
		mUserName = username;
		// Only the MD5EncodeProcess result is kept, so the plain password is not held by this
		// object.
		mPassword = DorrivelMD5Encode.MD5EncodeProcess(psw);
		// Defaults to a personal user; setUserType must be called before serialize for the change
		// to be sent.
		mUserType = USER_TYPE_PERSONAL;
	}

	@Override
	protected byte[] serialize() {
		HashMap map = new HashMap();
		map.put("AID", mAId);
		map.put("Tid", mTId);
		map.put("Username", mUserName);
		map.put("Password", mPassword);
		map.put("UserType", mUserType);
		return encodeMessageContent(map, mAId);
	}

	public void setUserType(byte type) {
		this.mUserType = type;
	}

	public String getUserName() {
		return mUserName;
	}
}
