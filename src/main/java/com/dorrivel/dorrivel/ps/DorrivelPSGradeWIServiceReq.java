/*
 * Builds a request that sends a score for the service identified by sid; the constructor takes a
 * fresh Tid and stores both values, and serialize puts them beside Aid and Tid.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSGradeWIServiceReq extends DorrivelPSUACBase {

	public static final short GRADE_WI_SERVICE_REQ = 500;
	// 参数
	private int mSId;
	private float mScore;
	
	public DorrivelPSGradeWIServiceReq(int sid, float score) {
		super(GRADE_WI_SERVICE_REQ);
		mTId = DorrivelPS.getAndUpdateTid();
		mSId = sid;
		mScore = score;
	}

	@Override
	protected byte[] serialize() {
		HashMap<String, Object> fieldMap = new HashMap<String, Object>();
		fieldMap.put("AID", mAId);
		fieldMap.put("Tid", mTId);
		fieldMap.put("SId", mSId);
		fieldMap.put("Score", mScore);
		return encodeMessageContent(fieldMap, mAId);
	}

}
