/*
 * Builds the request for enterprise ordering rules. The constructor takes a fresh transaction id
 * and stores the caller's last known rule version, and serialize sends that version under the key
 * EOrderVersion together with AID and Tid.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSGetEnterpriseOrderRuleReq extends DorrivelPSUACBase {
	
	public static final short GET_ENTERPRISE_ORDER_RULE_REQ = 0x100E;
	
	private int mEnterpriseOrderVersion;
	
	/**
	 * 获取企业排版规则请求
	 * 序列化json格式:
	 * "{"+"AID:"+ GET_ENTERPRISE_ORDER_RULE_REQ+ ","+"Tid:" 
	 * + ++mTid +","+"EOrderVersion:"+ enterpriseOrderVersion + "}";
	 * 反序列化json格式:
	 * "{"+"AID:"+ AID+ ","+"Tid:" + Tid + "}";
	 * @param enterpriseOrderVersion 之前获取的排版规则版本
	 */
	public DorrivelPSGetEnterpriseOrderRuleReq(int enterpriseOrderVersion) {
		super(GET_ENTERPRISE_ORDER_RULE_REQ);
		// There is one Tid per instance, so serializing the same instance again reuses it.
		mTId = DorrivelPS.getAndUpdateTid();
		mEnterpriseOrderVersion = enterpriseOrderVersion;		
	}

	@Override
	protected byte[] serialize() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("AID", mAId);
		map.put("Tid", mTId);
		map.put("EOrderVersion", mEnterpriseOrderVersion);
        return encodeMessageContent(map, mAId); 		
	}

}
