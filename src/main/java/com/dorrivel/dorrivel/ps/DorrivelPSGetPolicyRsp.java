/*
 * Parses a response carrying an error code and a supported-policy byte. When a download URL is
 * present, it also carries a version, a description and an update flag. deserialize fills the
 * fields from decoded JSON in order, and the getters return them. Strings that were never read
 * stay null and bytes stay 0.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

//111
public class DorrivelPSGetPolicyRsp extends DorrivelPSUASBase {
    
    private static final String TAG = "DorrivelPSGetPolicyRsp";
    private String mDownloadUrl;
    private String mVersion;
    private String mDesc;
    private byte mErrorId;
    private byte mSupportedPolicy;
    private byte mUpdateFlag;
    
    public static final short GET_POLICY_RSP_AID = 0x006F;
    public static final byte POLICY_UPDATE_FLAG_SUGGEST = 0x00;
    public static final byte POLICY_UPDATE_FLAG_FORCE = 0x01;
    
    public DorrivelPSGetPolicyRsp(byte[] data) {
        super(GET_POLICY_RSP_AID, data);
    }

    @Override
    protected int deserialize(byte[] data) {
        JSONObject jsonObj = decodeByte(data);
        DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
        
        try {
            mErrorId = (byte) jsonObj.getInt("ErrorId");
            mSupportedPolicy = (byte) jsonObj.getInt("SupportedPolicy");
            
            // isNull is true both when the key is absent and when it holds JSON null, so either
            // case skips all four reads. An unread mUpdateFlag stays 0, which equals
            // POLICY_UPDATE_FLAG_SUGGEST, so check getDownloadUrl for null before relying on the
            // flag. If DownloadUrl is present but Version is missing, getString throws and Aid and
            // Tid are not read.
            if (!jsonObj.isNull("DownloadUrl")) {
                mDownloadUrl = jsonObj.getString("DownloadUrl");
                mVersion = jsonObj.getString("Version");
                mDesc = jsonObj.getString("Desc");
                mUpdateFlag = (byte) jsonObj.getInt("UpdateFlag");
            }
            
            mAId = (short) jsonObj.getInt("Aid");
            mTId = (short) jsonObj.getInt("Tid");
            
        } catch (JSONException e) {
            DorrivelDebug.Log(TAG, "deserialize error");
            e.printStackTrace();
        }
        
        return data.length;
    }

    public byte getSupportedPolicy() {
        return mSupportedPolicy;
    }
    
    public byte getErrorId() {
        return mErrorId;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getDesc() {
        return mDesc;
    }

    public byte getUpdateFlag() {
        return mUpdateFlag;
    }
    
    
}
