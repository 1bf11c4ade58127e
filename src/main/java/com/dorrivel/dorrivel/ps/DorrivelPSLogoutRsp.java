/*
 * Decodes the logout reply (Aid 119), which carries nothing but the Aid and Tid; the decoded JSON
 * is logged before they are read.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSLogoutRsp extends DorrivelPSUASBase {

	public static final short LOGOUT_RSP_AID  = 119;

	private static final String TAG = "DorrivelPSLogoutRsp";
	
	public DorrivelPSLogoutRsp(byte[] contentByte) {
		super(LOGOUT_RSP_AID, contentByte);
	}

	@Override
	protected int deserialize(byte[] contentByte) {	
		JSONObject jsonObj = decodeByte(contentByte);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
		
		try {
			mAId = (short)jsonObj.getInt("Aid");
			mTId = (short)jsonObj.getInt("Tid");
			
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();		
		}
		// Returns the input length even when a JSONException left Aid and Tid at their prior
		// values.
		return contentByte.length;

	}

}
