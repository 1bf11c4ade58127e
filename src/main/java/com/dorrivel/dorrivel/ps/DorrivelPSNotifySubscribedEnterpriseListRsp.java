/*
 * Acknowledges a subscribed-enterprise-list indication. It echoes the given transaction id and
 * sends an IsContinue flag, and getIsContinue exposes the flag that was set.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSNotifySubscribedEnterpriseListRsp extends DorrivelPSUACBase {
	public static final short NOTIFY_SUBENTERPRISE_LIST_RSP_AID = 0x00E7;
	private boolean mIsContinue;

	/**
	 * Tid comes from the indication being answered, while isContinue is passed to the server
	 * unchanged.
	 */
	public DorrivelPSNotifySubscribedEnterpriseListRsp(short Tid,boolean isContinue) {
		super(NOTIFY_SUBENTERPRISE_LIST_RSP_AID);
		mTId = Tid;
		mIsContinue = isContinue;
	}

	@Override
	protected byte[] serialize() {
		HashMap map = new HashMap();
		map.put("AID", mAId);
		map.put("Tid", mTId);
		map.put("IsContinue", mIsContinue);
		return encodeMessageContent(map, mAId);
	}
	
	public boolean getIsContinue() {
		return mIsContinue;
	}
}
