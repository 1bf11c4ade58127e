/*
 * Decodes the ordering-rule reply into an error code and an array of EnterpriseOrderVersion
 * records, each holding an enterprise id, an order id and a version, and then stores the echoed
 * Aid and Tid.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.ps.DorrivelPSStruct.EnterpriseOrderVersion;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSGetEnterpriseOrderRuleRsp extends DorrivelPSUASBase {

	public static final short GET_ENTERPRISE_ORDER_RULE_RSP = 0x100F;
	private static final String TAG = "DorrivelPSGetEnterpriseOrderRuleRsp";
	
	private byte mErrorId;
	private EnterpriseOrderVersion[] mEOrderVersionArray;
	
	/**
	 * 获取企业排版规则响应
	 * 反序列化json格式:
	 * "{"+"ErrorId:"+ ErrorId+ ","+"EOrderVersionArray:" 
	 * + EOrderVersionArray +","+"Aid:"+ Aid 
	 * +"," +"Tid:" + Tid + "}";
	 */
	public DorrivelPSGetEnterpriseOrderRuleRsp(byte[] message) {
		super(GET_ENTERPRISE_ORDER_RULE_RSP, message);
	}

	@Override
	protected int deserialize(byte[] message) {
		JSONObject jsonObj = decodeByte(message);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{"+jsonObj.toString()+"}");
		try {
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			// When EOrderVersionArray is absent or null, the array stays null.
			if(!jsonObj.isNull("EOrderVersionArray")) {
				// The array value is read as text and parsed again with new JSONArray; an empty
				// array yields a zero-length result rather than null.
				String enterpriseOrderVersionArray  = jsonObj.getString("EOrderVersionArray");
				JSONArray jsonArray = new JSONArray(enterpriseOrderVersionArray);
				int len = jsonArray.length();
				mEOrderVersionArray = new EnterpriseOrderVersion[len];
				for(int i = 0;i < len;i++) {
					JSONObject orderVersionJSONObj = jsonArray.optJSONObject(i);
					// Every slot gets an object even when the entry is not a JSON object, in which
					// case its fields keep their initial values.
					mEOrderVersionArray[i] = new EnterpriseOrderVersion();
					if(orderVersionJSONObj != null) {
						// The enterprise id arrives under the short key EId.
						mEOrderVersionArray[i].mEnterpriseId = orderVersionJSONObj.getInt("EId");
						mEOrderVersionArray[i].mOrderId = orderVersionJSONObj.getInt("OrderId");
						mEOrderVersionArray[i].mVersion = orderVersionJSONObj.getInt("Version");
					}					
				}
			}			
			mAId = (short) jsonObj.getInt("Aid");
			mTId = (short) jsonObj.getInt("Tid");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		return message.length;
	}
	
	public byte getErrorId() {
		return mErrorId;
	}
	
	/**
	 * The stored array itself is returned, so changes made by a caller are visible to later calls.
	 */
	public EnterpriseOrderVersion[] getEOrderVersionArray() {
		return mEOrderVersionArray;
	}

}
