/*
 * Acknowledges a notice indication by sending back only the AID and the transaction id passed in,
 * through encodeMessageContent.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSNotifyNoticeRsp extends DorrivelPSUACBase {

	
	public static final short NOTIFY_NOTICE_RSP = 0x01AF ;
	public DorrivelPSNotifyNoticeRsp(short Tid) {
		super(NOTIFY_NOTICE_RSP);
		mTId = Tid;
	}

	@Override
	protected byte[] serialize() {
		HashMap map = new HashMap();
		map.put("AID", mAId);
		map.put("Tid", mTId);
		return encodeMessageContent(map, mAId);
	}

}
