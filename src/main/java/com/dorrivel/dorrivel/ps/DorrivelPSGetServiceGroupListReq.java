/*
 * Builds a request for one service's group list. It holds mAId, a Tid drawn at construction and
 * the caller's service id, which serialize sends under "SId".
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

//4180
public class DorrivelPSGetServiceGroupListReq extends DorrivelPSUACBase {

    private int mSId;
    
    public static final short GET_SERVICE_GROUP_LIST_REQ = 0x1054;
    
    public DorrivelPSGetServiceGroupListReq(int serviceId) {
        super(GET_SERVICE_GROUP_LIST_REQ);

        mTId = DorrivelPS.getAndUpdateTid();
        mSId = serviceId;
    }
    
    @Override
    protected byte[] serialize() {
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("AID", mAId);
        map.put("Tid", mTId);
        map.put("SId", mSId);
        
        return encodeMessageContent(map, mAId);
    }
}
