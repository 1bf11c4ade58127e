/*
 * Builds the parameterless service-list request. The constructor draws a transaction id once, and
 * serialize sends only AID and Tid, so serializing one instance twice repeats the same Tid.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSGetMyServiceListReq extends DorrivelPSUACBase {
	
	public static final short GET_MY_SERVICE_LIST_REQ = 0x104a;
	
	/**
	 * 获取我的服务列表请求
	 * 序列化json格式:
	 * "{"+"AID:"+ GET_MY_SERVICE_LIST_REQ+ ","+"Tid:" + ++mTid 
	 * +","+ "}";
	 * 反序列化json格式:
	 * "{"+"AID:"+ AID+ ","+"Tid:" + Tid + "}";
	 */
	public DorrivelPSGetMyServiceListReq() {
		super(GET_MY_SERVICE_LIST_REQ);
		mTId = DorrivelPS.getAndUpdateTid();
	}

	@Override
	protected byte[] serialize() {
		HashMap<String, Object> map = new HashMap<String,Object>();
		map.put("AID", mAId);
		map.put("Tid", mTId);
        return encodeMessageContent(map, mAId); 			
	}

}
