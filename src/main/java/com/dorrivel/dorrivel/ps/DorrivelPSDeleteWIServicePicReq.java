/*
 * Builds the picture delete request with code 0x021c, sending the AID, a fresh Tid, the SId and
 * the PId; unlike the other requests here, it also exposes both ids through getters.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSDeleteWIServicePicReq extends DorrivelPSUACBase {

	public static final short DELETE_WI_SERVICE_PICTURE_REQ = 0x021c;

	private int mSId;
	private int mPId;

	public DorrivelPSDeleteWIServicePicReq(int enterpriseId, int pictureId) {
		super(DELETE_WI_SERVICE_PICTURE_REQ);// AID
		this.mTId = DorrivelPS.getAndUpdateTid();// 获得一个新的Tid
		// enterpriseId is sent as "SId", and pictureId as "PId".
		this.mSId = enterpriseId;
		this.mPId = pictureId;
	}

	protected byte[] serialize() {
		HashMap quest = new HashMap();
		quest.put("AID", mAId);
		quest.put("Tid", mTId);
		quest.put("SId", mSId);
		quest.put("PId", mPId);
		return encodeMessageContent(quest, mAId);
	}

	public int getSId() {
		return mSId;
	}

	public int getPId() {
		return mPId;
	}
}
