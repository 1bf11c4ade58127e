/*
 * Decodes the subscribed-enterprise-list indication from JSON. It stores the enterprise array, the
 * subscription version number and the server's Aid and Tid.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSNotifySubscribedEnterpriseListInd extends DorrivelPSUASBase {
	public static final short NOTIFY_SUBENTERPRISE_LIST_IND_AID = 0x00E6;
	private DorrivelPSStruct.WIEnterprise[] mEnterpriseList;
	private int mSubscribedEnterpriseVersion;
	private static final String TAG = "DorrivelPSNotifySubscribedEnterpriseListInd";

	public DorrivelPSNotifySubscribedEnterpriseListInd(byte[] data) {
		super(NOTIFY_SUBENTERPRISE_LIST_IND_AID, data);
	}

	@Override
	protected int deserialize(byte[] data) {
		JSONObject jsonObj = decodeByte(data);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
		try {
			// The list is decoded first, so if decodeEnterpriseList throws a JSONException, the
			// version, Aid and Tid all keep their defaults.
			mEnterpriseList = decodeEnterpriseList(jsonObj);
			mSubscribedEnterpriseVersion = jsonObj
					.getInt("SubscribedEnterpriseVersion");
			mAId = (short) jsonObj.getInt("Aid");
			mTId = (short) jsonObj.getInt("Tid");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		// The whole buffer is reported as consumed whether or not parsing succeeded.
		return data.length;
	}

	public int getSubscribedEnterpriseVersion() {
		return mSubscribedEnterpriseVersion;
	}
	public DorrivelPSStruct.WIEnterprise[] getEnterpriseList() {
		return mEnterpriseList;
	}
}
