package com.dorrivel.dorrivel.ps;

import java.util.HashMap;
import java.util.UUID;

public class DorrivelPSForgetPasswordACKReq extends DorrivelPSUACBase {

	public static final short FORGET_PASSWORD_ACK_REQ = 0x00a0;

	private UUID mAuthorizeToken;
	private String mAuthorizeValue;
	private String mPass;

	/**
	 * authorizeToken is the UUID from DorrivelPSForgetPasswordRsp; it is put into the map as a UUID
	 * object, and how it is encoded is left to the encoder.
	 */
	public DorrivelPSForgetPasswordACKReq(final UUID authorizeToken,
			final String authorizeValue, final String pass) {
		super(FORGET_PASSWORD_ACK_REQ);// AID
		this.mTId = DorrivelPS.getAndUpdateTid();// 获得一个新的Tid
		this.mAuthorizeToken = authorizeToken;
		this.mAuthorizeValue = authorizeValue;
		this.mPass = pass;

	}

	protected byte[] serialize() {
		HashMap quest = new HashMap();
		quest.put("AID", mAId);
		quest.put("Tid", mTId);
		quest.put("AuthorizeToken", mAuthorizeToken);
		quest.put("AuthorizeValue", mAuthorizeValue);
		// The password goes into the request body as given; no hashing is done here.
		quest.put("Pass", mPass);
		return encodeMessageContent(quest, mAId);
	}
}
