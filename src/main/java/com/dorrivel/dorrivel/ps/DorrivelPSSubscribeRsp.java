/*
 * Reads the reply to a subscribe or unsubscribe request (AID 0x012D): the base constructor runs
 * deserialize on the received bytes, and the getters return the error number and subscribed flag
 * it parses.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSSubscribeRsp extends DorrivelPSUASBase{
	
	public static final short SUBSCRIBE_RSP_AID = 0x012D;
	private static final String TAG = "DorrivelPSSubscribeRsp";
	/*
	{
		AID uint16 12Dh 订阅或取消订阅企业号
		Tid uint16 事务序号
		ErrorId uint8 错误号， 0表示正确
		SubscribedFlag uint8 订阅标志（该企业或取消企业是否已订阅）
	}*/
	
	private byte mErrorId;
	private byte mSubscribedFlag;
	
	public DorrivelPSSubscribeRsp(byte[] buf) {
		super(SUBSCRIBE_RSP_AID,buf);
	}
	/**
	 * @return the errorId
	 */
	public byte getErrorId() {
		return mErrorId;
	}
	/**
	 * @return the subscribedFlag
	 */
	public byte getSubscribedFlag() {
		return mSubscribedFlag;
	}

	
	
	@Override
	protected int deserialize(byte[] buf) {
		JSONObject jsonObj = decodeByte(buf);
		// When the bytes are not a JSON object, nothing is parsed and both fields stay 0.
		if (jsonObj == null) {
			return buf.length;
		}
		DorrivelDebug.Log(TAG, "deserialize jsonObj{"+jsonObj.toString()+"}");
		try {
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			mSubscribedFlag = (byte) jsonObj.getInt("SubscribedFlag");
			mAId = (short) jsonObj.getInt("Aid");
			mTId = (short) jsonObj.getInt("Tid");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		// The full buffer is reported as consumed on every path.
		return buf.length;
	}

}
