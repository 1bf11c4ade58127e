/*
 * Acknowledges a message-comments indication by echoing the caller-supplied transaction id
 * together with an IsContinue flag, encoded through encodeMessageContent with this class's AID.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSNotifyMessageCommentsRsp extends DorrivelPSUACBase {

	private boolean mIsContinue = false;
	public static final short NOTIFY_MESSAGE_COMMENTS_RSP = 0x01CD;

	/**
	 * Tid is expected to be the one taken from the indication being answered, since no new one is
	 * drawn here.
	 */
	public DorrivelPSNotifyMessageCommentsRsp(short Tid, boolean isContinue) {
		super(NOTIFY_MESSAGE_COMMENTS_RSP);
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

}
