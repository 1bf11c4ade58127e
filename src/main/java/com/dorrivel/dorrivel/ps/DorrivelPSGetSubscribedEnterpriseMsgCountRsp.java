/*
 * Turns a response's bytes into a JSON object and pulls out an error code, an array of
 * unread-count items, and the Aid and Tid, keeping them for the getters.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSGetSubscribedEnterpriseMsgCountRsp extends DorrivelPSUASBase {

	public static final short GET_SUBSCRIBED_ENTERPRISE_MSG_COUNT_RSP = 4151;
	private static final String TAG = "DorrivelPSGetSubscribedEnterpriseMsgCountRsp";
	private byte mErrorId;
	private DorrivelPSStruct.WIEUnReadMsgCountItem[] mResults;
	
	public DorrivelPSGetSubscribedEnterpriseMsgCountRsp(byte[] contentByte) {
		super(GET_SUBSCRIBED_ENTERPRISE_MSG_COUNT_RSP, contentByte);
	}

	@Override
	protected int deserialize(byte[] contentByte) {	
		JSONObject jsonObj = decodeByte(contentByte);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
		try {
			// Keys are read in order and a missing one throws, so everything after it keeps its
			// default (null items, zero ids); the byte cast keeps the low eight bits, so an
			// ErrorId of 300 becomes 44.
			mErrorId = (byte)jsonObj.getInt("ErrorId");
			mResults = decodeWIEUnReadMsgCountItems(jsonObj);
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
	
	public DorrivelPSStruct.WIEUnReadMsgCountItem[] getUnReadMsgCountItems() {
		return mResults;
	}

}
