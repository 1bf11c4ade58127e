/*
 * Parses a response into an error code, an array of WIContactGroup entries and the inherited mAId
 * and mTId. deserialize decodes the bytes to JSON and reads those fields in order. The getters
 * return what was parsed.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

//4181
public class DorrivelPSGetServiceGroupListRsp extends DorrivelPSUASBase {
    
    private static final String TAG = "DorrivelPSGetServiceGroupListRsp";
    private byte mErrorId;
    private DorrivelPSStruct.WIContactGroup[] mResults;
    
    public static final short GET_SERVICE_GROUP_LIST_RSP = 0x1055;
    
    public DorrivelPSGetServiceGroupListRsp(byte[] data) {
        super(GET_SERVICE_GROUP_LIST_RSP, data);
    }

    @Override
    protected int deserialize(byte[] data) {
        JSONObject jsonObj = decodeByte(data);
        DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
        
        try {
            mErrorId = (byte) jsonObj.getInt("ErrorId");
            // If this read throws a JSONException, mResults stays null and the Aid and Tid reads
            // are skipped, while mErrorId is already set.
            mResults = decodeWIContactGroups(jsonObj, "Results");
            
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
    
    public DorrivelPSStruct.WIContactGroup[] getResults() {
        return mResults;
    }
}
