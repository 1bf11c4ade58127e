/*
 * Builds the fast login request with code 0x72, sending a logon token as a string and a suggested
 * heartbeat time; DorrivelPSFastLoginRsp parses the reply.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSFastLoginReq extends DorrivelPSUACBase {

	public static final short FAST_LOGIN_REQ = 0x72;

	private byte[] mLogonToken;
	private short mSuggestHeartbeatTime;

	public DorrivelPSFastLoginReq(final byte[] token,
			final short suggestHeartbeatTime) {
		super(FAST_LOGIN_REQ);// AID
		this.mTId = DorrivelPS.getAndUpdateTid();// 获得一个新的Tid
		// The token array is kept by reference, so any change to it before serialize runs shows up
		// in what is sent.
		this.mLogonToken = token;
		this.mSuggestHeartbeatTime = suggestHeartbeatTime;

	}

	protected byte[] serialize() {
		HashMap quest = new HashMap();
		quest.put("AID", mAId);
		quest.put("Tid", mTId);
		// new String uses the platform default charset, matching getBytes() in
		// DorrivelPSFastLoginRsp.
		quest.put("LogonToken", new String(mLogonToken));
		quest.put("SuggestHeartbeatTime", mSuggestHeartbeatTime);
		return encodeMessageContent(quest, mAId);
	}
}
