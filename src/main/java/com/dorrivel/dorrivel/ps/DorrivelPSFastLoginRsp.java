/*
 * Parses the fast login reply with code 0x0073: deserialize decodes the bytes to JSON, logs only
 * the error code and heartbeat time, then reads the token, error code, heartbeat time, Aid and
 * Tid.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSFastLoginRsp extends DorrivelPSUASBase {
	private static final String TAG = "DorrivelPSFastLoginRsp";
	public static final short FAST_LOGIN_RSP_AID = 0x0073;

	private byte mErrorId;
	private byte[] mLogonToken;
	private short mHeartbeatTime;

	public DorrivelPSFastLoginRsp(byte[] data) {
		super(FAST_LOGIN_RSP_AID, data);
	}

	@Override
	protected int deserialize(byte[] data) {
		JSONObject jsonObj = decodeByte(data);
		// the logon token is left out of the log
		DorrivelDebug.Log(TAG, "deserialize jsonObj{ErrorId=" + jsonObj.optInt("ErrorId")
				+ ", HeartbeatTime=" + jsonObj.optInt("HeartbeatTime") + "}");
		try {
			// isNull is true both for a missing key and for a JSON null. In either case
			// mLogonToken stays null and the other fields are still read.
			if (!jsonObj.isNull("LogonToken")) {
				// getBytes() uses the platform default charset, matching new String in
				// DorrivelPSFastLoginReq.
				mLogonToken = jsonObj.getString("LogonToken").getBytes();
			}
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			// The short cast keeps the low sixteen bits, so a HeartbeatTime of 40000 reads as
			// -25536.
			mHeartbeatTime = (short) jsonObj.getInt("HeartbeatTime");
			this.mAId = (short) jsonObj.getInt("Aid");
			this.mTId = (short) jsonObj.getInt("Tid");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		return data.length;
	}

	public short getHeartbeatTime() {
		return mHeartbeatTime;
	}

	public byte getErrorId() {
		return mErrorId;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getLogonToken() {
		return mLogonToken;
	}

}
