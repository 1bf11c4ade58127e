/*
 * Parses a response that yields only an error code besides the inherited mAId and mTId.
 * deserialize decodes the bytes to JSON and reads ErrorId, Aid and Tid in order.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

//221
public class DorrivelPSGetSubscribedEnterpriseListRsp extends DorrivelPSUASBase {
    
    private static final String TAG = "DorrivelPSGetSubscribedEnterpriseListRsp";
    private byte mErrorId;
    
    public static final short GET_SUBENTERPRISE_LIST_RSP_AID = 0x00dd;
    
    public DorrivelPSGetSubscribedEnterpriseListRsp(byte[] data) {
        super(GET_SUBENTERPRISE_LIST_RSP_AID, data);
    }

    @Override
    protected int deserialize(byte[] data) {
        JSONObject jsonObj = decodeByte(data);
        DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
        
        try {
            // Only these three keys are read, and any other fields in the payload are ignored. A
            // JSONException here leaves mErrorId at 0 and skips the Aid and Tid reads.
            mErrorId = (byte) jsonObj.getInt("ErrorId");
            
            mAId = (short) jsonObj.getInt("Aid");
            mTId = (short) jsonObj.getInt("Tid");
            
        } catch (JSONException e) {
            DorrivelDebug.Log(TAG, "deserialize error");
            e.printStackTrace();
        }
        
        return data.length;
    }
    
    public byte getErrorId() {
        return mErrorId;
    }
}
