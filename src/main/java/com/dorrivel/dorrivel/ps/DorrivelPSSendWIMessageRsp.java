/*
 * Decodes the reply to a send-message request from JSON. It stores the error id, a returned URL
 * and the server's Aid and Tid.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSSendWIMessageRsp extends DorrivelPSUASBase {

    public static final short SEND_WI_MESSAGE_RSP = 0x105F;
    private static final String TAG = "DorrivelPSSendWIMessageRsp";
    private byte mErrorId;
    private String mUrl;

    public DorrivelPSSendWIMessageRsp(byte[] data) {
        super(SEND_WI_MESSAGE_RSP, data);
    }

    @Override
    protected int deserialize(byte[] data) {
        JSONObject jsonObj = decodeByte(data);
        DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
        // The URL goes through getJsonString while the numeric keys use getInt, and any
        // JSONException stops the remaining reads and is only logged.
        try {
            mErrorId = (byte) jsonObj.getInt("ErrorId");
            mUrl = getJsonString(jsonObj, "Url");
            mAId = (short) jsonObj.getInt("Aid");
            mTId = (short) jsonObj.getInt("Tid");
        } catch (JSONException e) {
            DorrivelDebug.Log(TAG, "deserialize error");
            e.printStackTrace();
        }
        // Reports the full buffer as consumed regardless of errors.
        return data.length;
    }


    public byte getErrorId() {
        return mErrorId;
    }

    public String getUrl() {
        return mUrl;
    }
}
