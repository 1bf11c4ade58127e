/*
 * Reads the heartbeat reply (Aid 117, one above the request's 0x0074 = 116) and keeps the server
 * time it carries.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 心跳响应类
 */
public class DorrivelPSHeartbeatRsp extends DorrivelPSUASBase {

	public static final short HEARTBEAT_RSP_AID  = 117;
	
	private static final String TAG = "DorrivelPSHeartbeatRsp";
	//参数
	private int mServTime;

	public DorrivelPSHeartbeatRsp(byte[] contentByte) {
		super(HEARTBEAT_RSP_AID, contentByte);
	}

	@Override
	protected int deserialize(byte[] contentByte) {
		JSONObject jsonObj = decodeByte(contentByte);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
		try {
			// Aid and Tid come before ServTime here, so a reply missing Tid leaves ServTime at 0
			// rather than at the server's value.
			mAId = (short)jsonObj.getInt("Aid");
			mTId = (short)jsonObj.getInt("Tid");
			mServTime = jsonObj.getInt("ServTime");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		
		return contentByte.length;
	}
	
	public int getServTime() {
		return mServTime;
	}
}
