/*
 * Builds a request with no parameters of its own: the constructor draws a Tid, and serialize
 * encodes only the mAId value under "AID" together with that Tid.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

//4150
public class DorrivelPSGetSubscribedEnterpriseMsgCountReq extends DorrivelPSUACBase {
    
    public static final short GET_SUBSCRIBED_ENTERPRISE_MSG_COUNT_REQ = 0x1036;
    
    public DorrivelPSGetSubscribedEnterpriseMsgCountReq() {
        super(GET_SUBSCRIBED_ENTERPRISE_MSG_COUNT_REQ);
        
        mTId = DorrivelPS.getAndUpdateTid();
    }
    
    @Override
    protected byte[] serialize() {
        
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("AID", mAId);
        map.put("Tid", mTId);
        
        return encodeMessageContent(map, mAId);
    }
}
