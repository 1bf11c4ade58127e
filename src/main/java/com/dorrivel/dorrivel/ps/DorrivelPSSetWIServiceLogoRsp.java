/*
 * Reads the reply to the set-service-logo request (AID 0x0227): deserialize, which the base
 * constructor calls, parses the received bytes as JSON and keeps the error number for getErrorId.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSSetWIServiceLogoRsp extends DorrivelPSUASBase {
	private static final String TAG = "DorrivelPSSetWIServiceLogoRsp";
	public final static short SET_WI_SERVICE_LOGO_RSP = 0x0227;
	private byte mErrorId;

	public DorrivelPSSetWIServiceLogoRsp(byte[] buf) {
		super(SET_WI_SERVICE_LOGO_RSP, buf);
	}

	@Override
	protected int deserialize(byte[] buf) {
		JSONObject jsonObj = decodeByte(buf);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{"+jsonObj.toString()+"}");
		try {
			// If this key is missing, the exception also skips Aid and Tid, so mAId keeps the
			// value the constructor set.
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			mAId = (short) jsonObj.getInt("Aid");
			mTId = (short) jsonObj.getInt("Tid");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();

		}
		return buf.length;
	}

	public byte getErrorId() {
		return mErrorId;
	}

}
