/*
 * Parses a response into an error code, an array of WIPictureItem entries and the inherited mAId
 * and mTId. The constructor passes the message constant and raw bytes to the base class.
 * deserialize reads the decoded JSON in a fixed order, and the getters return the results
 * afterwards.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

//561
public class DorrivelPSGetPictureWallRsp extends DorrivelPSUASBase {
    
    private static final String TAG = "DorrivelPSGetPictureWallRsp";
    private byte mErrorId;
    private DorrivelPSStruct.WIPictureItem[] mResults;
    
    public static final short GET_PICTURE_WALL_RSP = 0x0231;
    
    public DorrivelPSGetPictureWallRsp(byte[] data) {
        super(GET_PICTURE_WALL_RSP, data);
    }

    @Override
    protected int deserialize(byte[] data) {
        JSONObject jsonObj = decodeByte(data);
        DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
        
        try {
            mErrorId = (byte) jsonObj.getInt("ErrorId");
            mResults = decodeWIPictureItems(jsonObj, "Results");
            
            mAId = (short) jsonObj.getInt("Aid");
            mTId = (short) jsonObj.getInt("Tid");
            
        } catch (JSONException e) {
            DorrivelDebug.Log(TAG, "deserialize error");
            e.printStackTrace();
        }
        
        // The full buffer length is returned even when a JSONException stopped parsing, since the
        // exception is only logged. Fields read after the failing one keep 0 or null.
        return data.length;
    }
    
    public byte getErrorId() {
        return mErrorId;
    }
    
    public DorrivelPSStruct.WIPictureItem[] getResults() {
        return mResults;
    }
}
