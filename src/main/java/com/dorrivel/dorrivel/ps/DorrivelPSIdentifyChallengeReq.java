/*
 * Builds the identify challenge request (Aid 112): it carries an authorize token and value
 * supplied by the caller, along with a fresh Tid.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;
import java.util.UUID;

/**
 * 验证信息请求类
 */
public class DorrivelPSIdentifyChallengeReq extends DorrivelPSUACBase {
	public static final short IDENTIFY_CHALLENGE_REQ_AID = 112;
	// 参数
	private UUID mAuthorizeToken;
	private String mAuthorizeValue;

	public DorrivelPSIdentifyChallengeReq(UUID token, String value) {
		super(IDENTIFY_CHALLENGE_REQ_AID);
		mTId = DorrivelPS.getAndUpdateTid();
		mAuthorizeToken = token;
		mAuthorizeValue = value;
	}

	@Override
	protected byte[] serialize() {
		HashMap<String, Object> fieldMap = new HashMap<String, Object>();
		fieldMap.put("AID", mAId);
		fieldMap.put("Tid", mTId);
		// The UUID object itself goes into the map; how it is written out is up to
		// encodeMessageContent.
		fieldMap.put("AuthorizeToken", mAuthorizeToken);
		fieldMap.put("AuthorizeValue", mAuthorizeValue);
		return encodeMessageContent(fieldMap, mAId);
	}

}
