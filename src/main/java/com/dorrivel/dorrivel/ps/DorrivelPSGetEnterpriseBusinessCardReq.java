/*
 * Builds the request for one enterprise's business card. The constructor takes a fresh transaction
 * id, and serialize packs AID, Tid and EnterpriseId into a map handed to encodeMessageContent.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSGetEnterpriseBusinessCardReq extends DorrivelPSUACBase {
	
	public static final short GET_ENTERPRISE_BUSINESS_REQ_AID = 0x1022;
	
	private int mEnterpriseId;
	
	/**
	 * 更新企业名片
	 * 序列化json格式:
	 * "{"+"AID:"+ GET_ENTERPRISE_BUSINESS_REQ_AID+ ","+"Tid:" + ++mTid +","
	 * +"EnterpriseId:"+ enterpriseId + "}";
	 * 反序列化json格式:
	 * "{"+"AID:"+ Aid+ ","+"Tid:" + Tid + "}";
	 * @param enterpriseId 请求更新的企业名片的id
	 */
	public DorrivelPSGetEnterpriseBusinessCardReq(int enterpriseId) {
		super(GET_ENTERPRISE_BUSINESS_REQ_AID);
		// The id is drawn once here, so serializing the same instance again resends the same Tid.
		mTId = DorrivelPS.getAndUpdateTid();
		mEnterpriseId = enterpriseId;
	}

	@Override
	protected byte[] serialize() {
		HashMap<String, Object> map = new HashMap<String,Object>();
		map.put("AID", mAId);
		map.put("Tid", mTId);
		map.put("EnterpriseId", mEnterpriseId);
        return encodeMessageContent(map, mAId); 		
	}
}
