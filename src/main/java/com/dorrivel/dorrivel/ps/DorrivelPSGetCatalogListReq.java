/*
 * Builds the catalog list request with code 0x1040, which carries only the AID and a fresh Tid;
 * DorrivelPSGetCatalogListRsp parses the reply.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSGetCatalogListReq extends DorrivelPSUACBase {

	public static final short GET_CATALOG_LIST_REQ = 0x1040;

	public DorrivelPSGetCatalogListReq() {
		super(GET_CATALOG_LIST_REQ);// AID
		this.mTId = DorrivelPS.getAndUpdateTid();// 获得一个新的Tid
	}

	protected byte[] serialize() {
		HashMap quest = new HashMap();
		quest.put("AID", mAId);
		quest.put("Tid", mTId);
		return encodeMessageContent(quest, mAId);
	}

}
