/*
 * Decodes a kick-off indication (Aid 130) sent by the server, keeping the reason code along with
 * the Aid and Tid; DorrivelPSKickOffRsp (131) is built with a Tid passed in by the caller.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSKickOffInd extends DorrivelPSUASBase {

	public static final short KICKOFF_IND_AID = 130;
	private static final String TAG = "DorrivelPSIdentifyChallengeRsp";
	// 参数
	private byte mReason;

	public DorrivelPSKickOffInd(byte[] contentByte) {
		super(KICKOFF_IND_AID, contentByte);
	}

	@Override
	protected int deserialize(byte[] contentByte) {
		
		JSONObject jsonObj = decodeByte(contentByte);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");

		try {
			// Reason is read before Aid and Tid, so it is kept if either of them is missing.
			mReason = (byte)jsonObj.getInt("Reason");
			mAId = (short)jsonObj.getInt("Aid");
			mTId = (short)jsonObj.getInt("Tid");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		
		return contentByte.length;
	}
	
	public byte getReason() {
		return mReason;
	}

}
