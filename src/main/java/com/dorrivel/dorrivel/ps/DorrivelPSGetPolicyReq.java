/*
 * Builds a request describing the client. The constructor fills a ClientInfo record with a fixed
 * client type of 1 and the caller's version and platform strings. serialize copies those three
 * values flat into the map, beside AID and Tid, before encoding.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

//110
public class DorrivelPSGetPolicyReq extends DorrivelPSUACBase {
    
    private DorrivelPSStruct.ClientInfo mClientInfo;
    
    public static final short GET_POLICY_REQ_AID = 0x006E;
    
    public DorrivelPSGetPolicyReq(String version, String platform) {
        super(GET_POLICY_REQ_AID);
        mClientInfo = new DorrivelPSStruct.ClientInfo();
        
        mTId = DorrivelPS.getAndUpdateTid();
        mClientInfo.mClientType = 1;
        mClientInfo.mVersion = version;
        mClientInfo.mPlatform = platform;
    }
    
    @Override
    protected byte[] serialize() {
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("AID", mAId);
        map.put("Tid", mTId);
        map.put("ClientType", mClientInfo.mClientType);
        map.put("Version", mClientInfo.mVersion);
        map.put("Platform", mClientInfo.mPlatform);
        
        return encodeMessageContent(map, mAId);
    }
}
