/*
 * Builds the heartbeat request: Aid 0x0074 (116), a fresh Tid from DorrivelPS, and nothing else in
 * the encoded content.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

/**
 * 心跳包请求类
 */
public class DorrivelPSHeartbeatReq extends DorrivelPSUACBase {
	
	public static final short HEARTBEAT_REQ = 0x0074;
	
	public DorrivelPSHeartbeatReq() {
		super(HEARTBEAT_REQ);	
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
