/*
 * Parses the reply with code 0x0209 to the service create request: deserialize decodes the bytes
 * to JSON, logs them, and reads the error code, SId, Aid and Tid in that order.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSCreateWIServiceRsp extends DorrivelPSUASBase {
	private static final String TAG = "DorrivelPSCreateWIServiceRsp";
	public static final short CREATE_WI_SERVICE_RSP = 0x0209;

	private byte mErrorId;// 错误码
	private int mSId;

	public DorrivelPSCreateWIServiceRsp(byte[] data) {
		super(CREATE_WI_SERVICE_RSP, data);
	}

	@Override
	protected int deserialize(byte[] data) {
		JSONObject jsonObj = decodeByte(data);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
		try {
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			// If "SId" is missing, the JSON exception also skips Aid and Tid, and getSId returns
			// 0.
			mSId = jsonObj.getInt("SId");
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

	public int getSId() {
		return mSId;
	}
}
