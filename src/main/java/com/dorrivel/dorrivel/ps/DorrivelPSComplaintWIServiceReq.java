/*
 * Builds the complaint request with code 0x01fe, sending the AID, a fresh Tid, an id and the text,
 * and DorrivelPSComplaintWIServiceRsp parses the reply.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSComplaintWIServiceReq extends DorrivelPSUACBase {

	public static final short COMPLAINT_WI_SERVICE_REQ = 0x01fe;

	private int mSId;
	private String mContent;

	public DorrivelPSComplaintWIServiceReq(int enterpriseId, final String content) {
		super(COMPLAINT_WI_SERVICE_REQ);// AID
		this.mTId = DorrivelPS.getAndUpdateTid();// 获得一个新的Tid
		// The enterpriseId argument is the value sent under the "SId" key.
		this.mSId = enterpriseId;
		this.mContent = content;
	}

	protected byte[] serialize() {
		HashMap quest = new HashMap();
		quest.put("AID", mAId);
		quest.put("Tid", mTId);
		quest.put("SId", mSId);
		quest.put("Content", mContent);
		return encodeMessageContent(quest, mAId);
	}
}
