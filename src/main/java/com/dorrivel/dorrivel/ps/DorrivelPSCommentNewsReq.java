/*
 * Builds the comment request with code 0x01d6. The constructor takes a fresh Tid and keeps the
 * arguments. serialize then puts them, with the AID and Tid, into a map under fixed keys for
 * encodeMessageContent. DorrivelPSCommentNewsRsp parses the reply.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSCommentNewsReq extends DorrivelPSUACBase {

	public static final short COMMENT_NEWS_REQ = 0x01d6;
	private int mEnterpriseId;
	private int mMessageId;
	private int mCommentId;
	private String mCommentContent;
	private boolean mIsAnonymous;

	public DorrivelPSCommentNewsReq(int enterpriseId, final int messageId,
			final int commentId, final String commentContent,
			boolean isAnonymous) {
		super(COMMENT_NEWS_REQ);// AID
		this.mTId = DorrivelPS.getAndUpdateTid();// 获得一个新的Tid
		this.mEnterpriseId = enterpriseId;
		this.mMessageId = messageId;
		this.mCommentId = commentId;
		this.mCommentContent = commentContent;
		this.mIsAnonymous = isAnonymous;
	}

	protected byte[] serialize() {
		HashMap quest = new HashMap();
		quest.put("AID", mAId);
		quest.put("Tid", mTId);
		quest.put("EnterpriseId", mEnterpriseId);
		quest.put("MessageId", mMessageId);
		quest.put("CommentId", mCommentId);
		quest.put("CommentContent", mCommentContent);
		// The boolean goes into the map boxed as a Boolean, and how it is written is left to the
		// encoder.
		quest.put("IsAnonymous", mIsAnonymous);
		return encodeMessageContent(quest, mAId);
	}
}
