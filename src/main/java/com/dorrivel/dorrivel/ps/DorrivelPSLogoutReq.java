/*
 * Builds the logout request (Aid 0x0076, that is 118, answered by Aid 119) with a fresh Tid, and
 * serializes the Aid, Tid and the mReason byte.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

/**
 * 注销请求类
 * 
 */
public class DorrivelPSLogoutReq extends DorrivelPSUACBase {

	public static final short LOGOUT_REQ = 0x0076;
	// 参数
	private byte mReason;
	
	public DorrivelPSLogoutReq() {
		super(LOGOUT_REQ);
		mTId = DorrivelPS.getAndUpdateTid();
	}

	@Override
	protected byte[] serialize() {
		HashMap<String, Object> fieldMap = new HashMap<String, Object>();
		fieldMap.put("AID", mAId);
		fieldMap.put("Tid", mTId);
		fieldMap.put("Reason", mReason);
		return encodeMessageContent(fieldMap, mAId);
	}

}
