/*
 * Parses a response that yields only an error code besides the inherited mAId and mTId.
 * deserialize decodes the bytes to JSON and reads ErrorId, Aid and Tid in that order. getErrorId
 * then returns the parsed code.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

//421
public class DorrivelPSGetNoticeRsp extends DorrivelPSUASBase {
    
    private static final String TAG = "DorrivelPSGetNoticeRsp";
    private byte mErrorId;
    
    public static final short GET_NOTICE_RSP = 0x01A5;
    
    public DorrivelPSGetNoticeRsp(byte[] data) {
        super(GET_NOTICE_RSP, data);
    }

    @Override
    protected int deserialize(byte[] data) {
        JSONObject jsonObj = decodeByte(data);
        DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
        
        try {
            // The (byte) cast keeps only the low 8 bits of the int, so an ErrorId of 300 is stored
            // as 44.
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
