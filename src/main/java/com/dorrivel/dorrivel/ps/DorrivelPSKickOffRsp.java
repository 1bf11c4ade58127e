/*
 * Builds the kick-off reply (Aid 131); unlike the other requests it does not call getAndUpdateTid
 * but uses the tid given by the caller.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSKickOffRsp extends DorrivelPSUACBase {

	public static final short KICKOFF_RSP = 131;

	public DorrivelPSKickOffRsp(short tid) {
		super(KICKOFF_RSP);
		mTId = tid;
	}

	@Override
	protected byte[] serialize() {
		HashMap<String, Object> fieldMap = new HashMap<String, Object>();
		fieldMap.put("AID", mAId);
		fieldMap.put("Tid", mTId);
		return encodeMessageContent(fieldMap, mAId);
	}

}
