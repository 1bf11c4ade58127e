/*
 * Decodes the enterprise-list reply. deserialize reads ErrorId, hands the whole object to
 * decodeEnterpriseList for the entries, then reads Version and the echoed Aid and Tid; the getters
 * return these as stored.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.ps.DorrivelPSStruct.WIEnterprise;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSGetEnterpriseListRsp extends DorrivelPSUASBase {
	
	public static final short GET_ENTERPRISE_LIST_RSP = 0x019b;
	private static final String TAG = "DorrivelPSGetEnterpriseListRsp";
	
	private byte mErrorId;
	private WIEnterprise[] mEnterpriseList;
	private int mVersion;
	
	/**
	 * 获取企业列表响应
	 * 反序列化json格式:
	 * "{"+"ErrorId:"+ ErrorId+ ","+"EnterpriseArray:" + EnterpriseArray +","
     * +"Version:"+ Version +"," +"Aid:" + Aid + "," +  
     * "Tid:"+ Tid + "}";
	 */
	public DorrivelPSGetEnterpriseListRsp(byte[] message) {
		super(GET_ENTERPRISE_LIST_RSP, message);
	}

	@Override
	protected int deserialize(byte[] message) {
		JSONObject jsonObj = decodeByte(message);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{"+jsonObj.toString()+"}");
		try {
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			mEnterpriseList = decodeEnterpriseList(jsonObj);
			// Version, Aid and Tid come after the list, and a JSONException on any of them leaves
			// that field and every one after it at its default.
			mVersion = jsonObj.getInt("Version");
			mAId = (short) jsonObj.getInt("Aid");
	        mTId = (short) jsonObj.getInt("Tid");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		// The buffer length is returned whatever the parse outcome.
		return message.length;
	}
	
	public byte getErrorId() {
		return mErrorId;
	}
	
	public WIEnterprise[] getEnterpriseList() {
		return mEnterpriseList;
	}
	
	public int getVersion() {
		return mVersion;
	}

}
