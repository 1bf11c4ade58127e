/*
 * Parses the catalog list reply with code 0x1041. deserialize decodes and logs the JSON and reads
 * the error code. It then passes the whole object to decodeWICatalogItems for the item array, and
 * reads Aid and Tid last.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSGetCatalogListRsp extends DorrivelPSUASBase {
	private static final String TAG = "DorrivelPSGetCatalogListRsp";
	public static final short GET_CATALOG_LIST_RSP = 0x1041;

	private byte mErrorId;
	private DorrivelPSStruct.WICatalogItem[] mResults;

	public DorrivelPSGetCatalogListRsp(byte[] data) {
		super(GET_CATALOG_LIST_RSP, data);
	}

	@Override
	protected int deserialize(byte[] data) {
		JSONObject jsonObj = decodeByte(data);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
		try {
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			this.mResults = decodeWICatalogItems(jsonObj);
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

	public DorrivelPSStruct.WICatalogItem[] getResults() {
		// Returns the stored array itself, which is null if deserialize stopped before the items
		// were decoded.
		return mResults;
	}
}
