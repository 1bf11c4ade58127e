/*
 * Base for outgoing messages: each subclass puts its fields in a map inside serialize and passes
 * the map to encodeMessageContent. That method frames the JSON text behind a big-endian total
 * length and the AID.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelByteConvert;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class DorrivelPSUACBase extends DorrivelPSMsgBase {
	private static final String TAG = "DorrivelPSUACBase";

	public DorrivelPSUACBase() {
		super();
	}

	public DorrivelPSUACBase(short aId) {
		super(aId);
	}

	protected abstract byte[] serialize();

	protected byte[] encodeMessageContent(HashMap<String, Object> fieldMap,
			short msgAID) {
		/*
		 * { uint32 len
		 *
		 * uint16 AID
		 *
		 * string json-format } ; Message protocol struct
		 *
		 * 二进制 JSON Object 协议内容
		 */
		byte[] jsonBuff = null;
		// An empty map produces no frame at all, and the method returns null.
		if (!fieldMap.isEmpty()) {
			JSONObject jsonObj = new JSONObject(fieldMap);

			// This is a byte length, not a character count, so multi-byte characters are sized
			// right.
			int jsonLen = jsonObj.toString().getBytes().length;
			DorrivelDebug.Log(TAG,"encodeMessageContent jsonObj{"+jsonObj.toString()+"} len["+jsonLen+"]");
			jsonBuff = new byte[DorrivelPS.TOTAL_LENGTH_SIZE + DorrivelPS.AID_SIZE + jsonLen];
			// The length covers the header as well as the JSON: with the uint32 length and uint16
			// AID above, 20 bytes of JSON make a 26-byte frame that carries 26.
			DorrivelByteConvert.IntToBigEndianByte(jsonBuff, DorrivelPS.TOTAL_LENGTH_SIZE + DorrivelPS.AID_SIZE + jsonLen);
			byte[] aidBuff = new byte[DorrivelPS.AID_SIZE];
			DorrivelByteConvert.ShortToBigEndianByte(aidBuff, msgAID);
			System.arraycopy(aidBuff, 0, jsonBuff, DorrivelPS.TOTAL_LENGTH_SIZE, DorrivelPS.AID_SIZE);
			System.arraycopy(jsonObj.toString().getBytes(), 0, jsonBuff, DorrivelPS.TOTAL_LENGTH_SIZE + DorrivelPS.AID_SIZE,
					jsonLen);
		}
		return jsonBuff;
	}
	
	

}
