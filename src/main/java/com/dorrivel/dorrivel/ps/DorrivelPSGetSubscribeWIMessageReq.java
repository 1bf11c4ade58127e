/*
 * Builds a message-fetch request. The constructor only draws a Tid; setRequestConfigDetails sets
 * the count, order type, enterprise id and message id together. serialize sends all four beside
 * AID and Tid, so calling it before setRequestConfigDetails sends zeros for each.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

//400
public class DorrivelPSGetSubscribeWIMessageReq extends DorrivelPSUACBase {
	
	/**
	 * The order constants are distinct single bits (0x01, 0x02, 0x04, 0x10, 0x80), so OR-ing
	 * several gives a value from which each can still be tested with &.
	 */
	public static final int MESSAGE_ORDER_CURRENT = 0X01;
	public static final int MESSAGE_ORDER_UP      = 0X02;
	public static final int MESSAGE_ORDER_DOWN    = 0X04;
	public static final int MESSAGE_ORDER_GET_NEW = 0X10;
	public static final short GET_SUBSCRIBE_WIMESSAGE_REQ = 0x0190;
	public static final int MESSAGE_ORDER_ASSIGNED_ENTERPRISE = 0X80;
	public static final int MAX_GET_MESSAGE_COUNT = 25;
	private int mMessageCount;
    private int mEnterpriseId;
    private int mMessageId;
    private int mMessageOrderType;

    public DorrivelPSGetSubscribeWIMessageReq() {
        super(GET_SUBSCRIBE_WIMESSAGE_REQ);
        mTId = DorrivelPS.getAndUpdateTid();
    }
    
    @Override
    protected byte[] serialize() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        
        map.put("AID", mAId);
        map.put("Tid", mTId);
        map.put("MessageCount", mMessageCount);
        map.put("EnterpriseId", mEnterpriseId);
        map.put("MessageId", mMessageId);
        map.put("MessageOrderType", mMessageOrderType);
        
        return encodeMessageContent(map, mAId);
    }
    
    public void setRequestConfigDetails(int enterpriseId, int messageId, int type){
    	mMessageCount = MAX_GET_MESSAGE_COUNT;
    	mMessageOrderType = type;
    	mEnterpriseId = enterpriseId;
    	mMessageId = messageId;
    }
}
