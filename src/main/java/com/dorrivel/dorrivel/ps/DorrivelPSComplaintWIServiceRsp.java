/*
 * Parses the complaint reply with code 0x01ff, which carries only an error code besides the Aid
 * and Tid; deserialize decodes and logs the JSON before reading those three keys.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSComplaintWIServiceRsp extends DorrivelPSUASBase {
	private static final String TAG = "DorrivelPSComplaintWIServiceRsp";
	public static final short COMPLAINT_WI_SERVICE_RSP = 0x01ff;

	private byte mErrorId;// 错误码

	public DorrivelPSComplaintWIServiceRsp(byte[] data) {
		super(COMPLAINT_WI_SERVICE_RSP, data);
	}

	@Override
	protected int deserialize(byte[] data) {
		JSONObject jsonObj = decodeByte(data);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
		try {
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			// The key is read as "Aid", not as the "AID" that the request classes write, and
			// org.json keys are case-sensitive.
			this.mAId = (short) jsonObj.getInt("Aid");
			this.mTId = (short) jsonObj.getInt("Tid");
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
