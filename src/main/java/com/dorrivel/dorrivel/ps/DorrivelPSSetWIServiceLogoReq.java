/*
 * Builds the set-service-logo request (AID 0x0226): the constructor takes a new transaction
 * number, and serialize packs AID, Tid, SId and PId as JSON behind the binary header that
 * encodeMessageContent writes.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSSetWIServiceLogoReq extends DorrivelPSUACBase{
	public final static short SET_WI_SERVICE_LOGO_REQ = 0x0226;
	private int mSId;
	private int mPId;
	public DorrivelPSSetWIServiceLogoReq(int sId, int pId) {
		super(SET_WI_SERVICE_LOGO_REQ);
		mTId = DorrivelPS.getAndUpdateTid();
		mSId = sId;
		mPId = pId;
	}

	@Override
	protected byte[] serialize() {
		HashMap<String,Object> hashMap = new HashMap<String,Object>();
		hashMap.put("AID", mAId);
		hashMap.put("Tid", mTId);
		hashMap.put("SId", mSId);
		hashMap.put("PId", mPId);
		return encodeMessageContent(hashMap,mAId);
	}

}
