/*
 * Builds the request for user information: the constructor claims a Tid from DorrivelPS, and
 * serialize packs only the Aid and Tid into the encoded content.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

/**
 * 获取用户信息请求类
 */
public class DorrivelPSGetUserInforReq extends DorrivelPSUACBase {

	public static final short GET_USER_INFO_REQ = 200;

	public DorrivelPSGetUserInforReq() {
		super(GET_USER_INFO_REQ);
		mTId = DorrivelPS.getAndUpdateTid();
	}

	@Override
	protected byte[] serialize() {
		HashMap<String, Object> fieldMap = new HashMap<String, Object>();
		fieldMap.put("AID", mAId);
		fieldMap.put("Tid", mTId);
		return encodeMessageContent(fieldMap, mAId);
	}

}
