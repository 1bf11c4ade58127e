package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

/**
 * Subscribe or unsubscribe request; the field comment below gives the wire types.
 */
public class DorrivelPSSubscribeReq extends DorrivelPSUACBase{

	public static final short SUBSCRIBE_REQ = 0x012C;
	/*
	{
		AID uint16 12Ch UAC->UAS 订阅或取消订阅企业号
		Tid uint16 事务序号
		EnterpriseId uint32 订阅或取消订阅的企业号的ID
		SubscribeType uint8 订阅方式
	}; */

	private int mEnterpriseId;
	/**
	 * uint8 on the wire; any Java byte passes through unchecked.
	 */
	private byte mSubscribeType;

	public DorrivelPSSubscribeReq(int enterpriseId,byte subscribeType) {
		super(SUBSCRIBE_REQ);
		// A new transaction id is taken for every request so the reply Tid can be matched.
		mTId = DorrivelPS.getAndUpdateTid();
		mEnterpriseId = enterpriseId;
		mSubscribeType = subscribeType;
	}

	/**
	 * @return the enterpriseId
	 */
	public int getEnterpriseId() {
		return mEnterpriseId;
	}
	
	/**
	 * @return the subscribeType
	 */
	public byte getSubscribeType() {
		return mSubscribeType;
	}

	@Override
	protected byte[] serialize() {
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("AID", mAId);
		hashMap.put("Tid", mTId);
		hashMap.put("EnterpriseId", mEnterpriseId);
		hashMap.put("SubscribeType", mSubscribeType);
		// Keys go into a HashMap, so their order in the JSON is unspecified.
		return encodeMessageContent(hashMap, mAId);

	}
}
