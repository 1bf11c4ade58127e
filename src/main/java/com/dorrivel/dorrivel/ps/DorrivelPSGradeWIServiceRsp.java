/*
 * Decodes the reply to a grading request (Aid 501, request 500) into an error code plus the Aid
 * and Tid.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSGradeWIServiceRsp extends DorrivelPSUASBase {

	public static final short GRADE_WI_SERVICE_RSP = 501;
	private static final String TAG = "DorrivelPSGradeWIServiceRsp";
	// 参数
	private byte mErrorId;

	public DorrivelPSGradeWIServiceRsp(byte[] contentByte) {
		super(GRADE_WI_SERVICE_RSP, contentByte);
	}

	@Override
	protected int deserialize(byte[] contentByte) {
		JSONObject jsonObj = decodeByte(contentByte);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
 
		try {
			// ErrorId is read first, so it is kept even if Aid or Tid is missing; values outside
			// -128..127 wrap when cast to byte.
			mErrorId = (byte)jsonObj.getInt("ErrorId");
			mAId = (short)jsonObj.getInt("Aid");
			mTId = (short)jsonObj.getInt("Tid");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		
		return contentByte.length;
	}
	
	public byte getErrorId() {
		return mErrorId;
	}

}
