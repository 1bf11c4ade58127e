/*
 * Builds a request with mAId, a Tid drawn at construction and the caller's service id, which
 * serialize places under the key "SId" before encoding.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

//560
public class DorrivelPSGetPictureWallReq extends DorrivelPSUACBase {

    private int mSId;
    
    public static final short GET_PICTURE_WALL_REQ = 0x0230;
    
    public DorrivelPSGetPictureWallReq(int serviceId) {
        super(GET_PICTURE_WALL_REQ);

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
