/*
 * Builds the comment count request with code 0x01b8, sending the AID, a fresh Tid, the enterprise
 * id and the message id; DorrivelPSGetCommentCountRsp reads both ids back along with the counts.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSGetCommentCountReq extends DorrivelPSUACBase {

	public static final short GET_COMMENT_COUNT_REQ = 0x01b8;
	private int mEnterpriseId;
	private int mMessageId;

	public DorrivelPSGetCommentCountReq(int enterpriseId, final int messageId) {
		super(GET_COMMENT_COUNT_REQ);// AID
		this.mTId = DorrivelPS.getAndUpdateTid();// 获得一个新的Tid
		this.mEnterpriseId = enterpriseId;
		this.mMessageId = messageId;
	}

	protected byte[] serialize() {
		HashMap quest = new HashMap();
		quest.put("AID", mAId);
		quest.put("Tid", mTId);
		quest.put("EnterpriseId", mEnterpriseId);
		quest.put("MessageId", mMessageId);
		return encodeMessageContent(quest, mAId);
	}
}
