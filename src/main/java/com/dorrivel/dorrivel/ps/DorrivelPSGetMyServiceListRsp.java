/*
 * Builds a request that carries only the mAId value and a Tid taken from
 * DorrivelPS.getAndUpdateTid() at construction, and encodes both through encodeMessageContent.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

//4171
public class DorrivelPSGetMyServiceListRsp extends DorrivelPSUASBase {
    
    private static final String TAG = "DorrivelPSGetMyServiceListRsp";
    private byte mErrorId;
    private DorrivelPSStruct.WIEnterprise[] mResults;
    
    public static final short GET_MY_SERVICE_LIST_RSP = 0x104B;
    
    public DorrivelPSGetMyServiceListRsp(byte[] data) {
        super(GET_MY_SERVICE_LIST_RSP, data);
    }

    @Override
    protected int deserialize(byte[] data) {
        JSONObject jsonObj = decodeByte(data);
        DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
        
        try {
            mErrorId = (byte) jsonObj.getInt("ErrorId");
            mResults = decodeEnterpriseList(jsonObj, "Results");
            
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
    
    public DorrivelPSStruct.WIEnterprise[] getResults() {
        return mResults;
    }
}
