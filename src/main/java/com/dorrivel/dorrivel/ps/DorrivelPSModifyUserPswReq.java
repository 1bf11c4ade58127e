/*
 * Builds the password change request (Aid 240): the constructor passes both the old and new
 * passwords through MD5EncodeProcess, so only their encoded forms are held and sent with the Aid
 * and Tid.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelMD5Encode;

import java.util.HashMap;

public class DorrivelPSModifyUserPswReq extends DorrivelPSUACBase {

	public static final short MODIFY_USER_PASSWORD_REQ = 240;
	// 参数
	private String mOldPass;
	private String mNewPass;
	
	public DorrivelPSModifyUserPswReq(String oldPsw, String newPsw) {
		super(MODIFY_USER_PASSWORD_REQ);
		mTId = DorrivelPS.getAndUpdateTid();
		mOldPass = DorrivelMD5Encode.MD5EncodeProcess(oldPsw);
		mNewPass = DorrivelMD5Encode.MD5EncodeProcess(newPsw);
	}

	@Override
	protected byte[] serialize() {
		HashMap<String, Object> fieldMap = new HashMap<String, Object>();
		fieldMap.put("AID", mAId);
		fieldMap.put("Tid", mTId);
		fieldMap.put("OldPass", mOldPass);
		fieldMap.put("NewPass", mNewPass);
		return encodeMessageContent(fieldMap, mAId);
	}

}
