/*
 * Builds a request for the contacts of one group within a service. The constructor stores the
 * service id, group id, a get-type byte and a count, and draws a Tid. serialize writes them under
 * "SId", "CId", "GetType" and "Count" next to AID and Tid.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

//4200
public class DorrivelPSGetServiceGroupContactReq extends DorrivelPSUACBase {

    private int mSId;
    private int mCId;
    private byte mGetType;
    private int mCount;
    
    public static final short GET_SERVICE_GROUP_CONTACT_REQ = 0x1068;
    
    public DorrivelPSGetServiceGroupContactReq(int serviceId, int groupId, byte getType, int count) {
        super(GET_SERVICE_GROUP_CONTACT_REQ);

        mTId = DorrivelPS.getAndUpdateTid();
        mSId = serviceId;
        mCId = groupId;
        mGetType = getType;
        mCount = count;
    }
    
    @Override
    protected byte[] serialize() {
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("AID", mAId);
        map.put("Tid", mTId);
        map.put("SId", mSId);
        map.put("CId", mCId);
        map.put("GetType", mGetType);
        map.put("Count", mCount);
        
        return encodeMessageContent(map, mAId);
    }
}
