/*
 * Decodes the enterprise search reply from JSON, storing the error id, the matched enterprise
 * array and the server's Aid and Tid.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSSearchEnterpriseRsp extends DorrivelPSUASBase {

	public static final short SEARCH_ENTERPRISE_RSP_AID = 0x1019;
	private static final String TAG = "DorrivelPSRegisterRsp";
	private byte mErrorId;
	private DorrivelPSStruct.WIEnterprise[] mEnterpriseList;

	public DorrivelPSSearchEnterpriseRsp(byte[] data) {
		super(SEARCH_ENTERPRISE_RSP_AID, data);
	}

	@Override
	protected int deserialize(byte[] data) {
		JSONObject jsonObj = decodeByte(data);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
		// The error id is read before the list, so it is still available when decoding the list
		// throws. The Aid and Tid after it then keep their defaults.
		try {
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			mEnterpriseList = decodeEnterpriseList(jsonObj);
			mAId = (short) jsonObj.getInt("Aid");
			mTId = (short) jsonObj.getInt("Tid");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		// The whole buffer is reported as consumed even on a parse error.
		return data.length;
	}

	public byte getErrorId() {
		return mErrorId;
	}

	public DorrivelPSStruct.WIEnterprise[] getEnterpriseList() {
		return mEnterpriseList;
	}
}
