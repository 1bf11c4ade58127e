/*
 * Builds a request that sends a caller-supplied subscribed-enterprise version with AID and a Tid
 * drawn at construction. The constructor always overwrites the -1 initializer, so the serialized
 * value is whatever version the caller passed.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

//220
public class DorrivelPSGetSubscribedEnterpriseListReq extends DorrivelPSUACBase {
    
    private int mSubscribedEnterpriseVersion = -1;
    
    public static final short GET_SUBENTERPRISE_LIST_REQ = 0x00dc;
    
    public DorrivelPSGetSubscribedEnterpriseListReq(int version) {
        super(GET_SUBENTERPRISE_LIST_REQ);
        
        mTId = DorrivelPS.getAndUpdateTid();
        mSubscribedEnterpriseVersion = version;
    }

    @Override
    protected byte[] serialize() {
        
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("AID", mAId);
        map.put("Tid", mTId);
        map.put("SubscribedEnterpriseVersion", mSubscribedEnterpriseVersion);
        
        return encodeMessageContent(map, mAId);
    }
}
