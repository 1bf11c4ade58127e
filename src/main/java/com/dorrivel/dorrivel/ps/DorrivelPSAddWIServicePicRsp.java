/*
 * Parses the reply with code 0x0213: the bytes given to the constructor go to the base class, and
 * this deserialize turns them into a JSON object, logs it whole and copies the error code, PId,
 * Aid and Tid into fields that the getters read.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSAddWIServicePicRsp extends DorrivelPSUASBase {
	private static final String TAG = "DorrivelPSAddWIServicePicRsp";
	public static final short ADD_WI_SERVICE_PICTURE_RSP = 0x0213;

	private byte mErrorId;// 错误码
	private int mPId;

	public DorrivelPSAddWIServicePicRsp(byte[] data) {
		super(ADD_WI_SERVICE_PICTURE_RSP, data);
	}

	@Override
	protected int deserialize(byte[] data) {
		JSONObject jsonObj = decodeByte(data);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
		try {
			// The reads share one try, so a missing key skips every read after it. Without "PId",
			// the error code is kept, PId stays 0, and Aid and Tid are not read.
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			mPId = jsonObj.getInt("PId");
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

	public int getPId() {
		return mPId;
	}
}
