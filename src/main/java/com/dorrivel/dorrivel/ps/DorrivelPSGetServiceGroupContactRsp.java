/*
 * Parses a response into an error code, an array of WIContact entries and the inherited mAId and
 * mTId. deserialize decodes the bytes to JSON and reads those fields in a fixed order. getErrorId
 * and getResults expose them once construction has run the parse.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

//4201
public class DorrivelPSGetServiceGroupContactRsp extends DorrivelPSUASBase {
    
    private static final String TAG = "DorrivelPSGetServiceGroupContactRsp";
    private byte mErrorId;
    private DorrivelPSStruct.WIContact[] mResults;
    
    public static final short GET_SERVICE_GROUP_CONTACT_RSP = 0x1069;
    
    public DorrivelPSGetServiceGroupContactRsp(byte[] data) {
        super(GET_SERVICE_GROUP_CONTACT_RSP, data);
    }

    @Override
    protected int deserialize(byte[] data) {
        JSONObject jsonObj = decodeByte(data);
        DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
        
        try {
            mErrorId = (byte) jsonObj.getInt("ErrorId");
            mResults = decodeWIContacts(jsonObj, "Results");
            
            mAId = (short) jsonObj.getInt("Aid");
            // The (short) cast keeps the low 16 bits, so an Aid of 70000 becomes 4464. Aid and Tid
            // are read last, so any earlier failing read leaves both untouched by this method.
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
    
    public DorrivelPSStruct.WIContact[] getResults() {
        return mResults;
    }
}
