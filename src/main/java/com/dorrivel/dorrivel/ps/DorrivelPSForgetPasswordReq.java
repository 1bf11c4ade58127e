/*
 * Starts the forget-password exchange with code 0x0096, sending the AID, a fresh Tid and the
 * mobile number; the reply, DorrivelPSForgetPasswordRsp, carries the token that
 * DorrivelPSForgetPasswordACKReq sends back.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSForgetPasswordReq extends DorrivelPSUACBase {

	public static final short FORGET_PASSWORD_REQ = 0x0096;

	private String mMobileNo;

	public DorrivelPSForgetPasswordReq(final String mobileNo) {
		super(FORGET_PASSWORD_REQ);// AID
		this.mTId = DorrivelPS.getAndUpdateTid();// 获得一个新的Tid
		this.mMobileNo = mobileNo;

	}

	protected byte[] serialize() {
		HashMap quest = new HashMap();
		quest.put("AID", mAId);
		quest.put("Tid", mTId);
		quest.put("MobileNo", mMobileNo);
		return encodeMessageContent(quest, mAId);
	}
}
