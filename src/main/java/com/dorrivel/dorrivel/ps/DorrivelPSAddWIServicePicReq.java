/*
 * Request that sends a picture string for a service, with a fresh transaction id taken at
 * construction.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSAddWIServicePicReq extends DorrivelPSUACBase {
	public static final short ADD_WI_SERVICE_PICTURE_REQ = 0x212;
	
	//Specific member variables
	private int mSId = 0;
	private String mPic;
	
	public DorrivelPSAddWIServicePicReq(int enterpriseId, String picture)
	{
		super(ADD_WI_SERVICE_PICTURE_REQ);
		mTId = DorrivelPS.getAndUpdateTid(); 
		// The enterpriseId argument is sent under the key SId.
		mSId = enterpriseId;
		mPic = picture;
	}
	
	protected byte[] serialize() {
		
		HashMap<String, Object> namedValue = new HashMap<String, Object>();
		
		namedValue.put("AID", mAId);
		namedValue.put("Tid", mTId);
		namedValue.put("SId", mSId);
		namedValue.put("Pic", mPic);
		
		return encodeMessageContent(namedValue, mAId);
	}
}
