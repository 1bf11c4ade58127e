/*
 * Parses the reply with code 0x021d to the picture delete request; deserialize decodes the bytes
 * to JSON, logs the whole object, and keeps the error code, Aid and Tid.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSDeleteWIServicePicRsp extends DorrivelPSUASBase {
	private static final String TAG = "DorrivelPSDeleteWIServicePicRsp";
	public static final short DELETE_WI_SERVICE_PICTURE_RSP = 0x021d;

	private byte mErrorId;// 错误码

	public DorrivelPSDeleteWIServicePicRsp(byte[] data) {
		super(DELETE_WI_SERVICE_PICTURE_RSP, data);
	}

	@Override
	protected int deserialize(byte[] data) {
		JSONObject jsonObj = decodeByte(data);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
		try {
			// The int is cast to byte, which keeps the low eight bits, so an ErrorId of 300 reads
			// as 44.
			mErrorId = (byte) jsonObj.getInt("ErrorId");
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
