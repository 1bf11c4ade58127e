package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

//420
public class DorrivelPSGetNoticeReq extends DorrivelPSUACBase {
    
    public static final short GET_NOTICE_REQ = 0x01A4;
    
    public DorrivelPSGetNoticeReq() {
        super(GET_NOTICE_REQ);

        // Every request takes a fresh Tid when it is built, so its response can be matched by Tid.
        mTId = DorrivelPS.getAndUpdateTid();
        
    }
    
    @Override
    protected byte[] serialize() {
        HashMap<String, Object> map = new HashMap<String, Object>();

        // The request key is "AID" while responses read "Aid", so the two spellings must not be
        // unified.
        map.put("AID", mAId);
        map.put("Tid", mTId);
        
        return encodeMessageContent(map, mAId);
    }
}
