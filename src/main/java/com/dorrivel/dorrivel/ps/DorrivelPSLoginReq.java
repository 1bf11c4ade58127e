/*
 * Builds the login request (Aid 120): the constructor takes a fresh Tid, keeps the user name, and
 * stores only the MD5EncodeProcess result of the password, which serialize sends with the
 * equipment type and suggested heartbeat time.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelMD5Encode;

import java.util.HashMap;

/**
 * 登录请求类
 * 
 */
public class DorrivelPSLoginReq extends DorrivelPSUACBase {

	public static final short LOGIN_REQ_AID  =  120;
	// 参数
	private String mUserName;
	private String mPassword;
	private byte mEquipmentType;
	private short mSuggestHeartbeatTime;
	
	public DorrivelPSLoginReq(String name, String psw) {
		super(LOGIN_REQ_AID);
		mTId = DorrivelPS.getAndUpdateTid();
		mUserName = name;
		mPassword = DorrivelMD5Encode.MD5EncodeProcess(psw);
		// Both are fixed at 0 by this constructor, and there is no setter for either.
		mEquipmentType = 0;
		mSuggestHeartbeatTime = 0;
	}

	@Override
	protected byte[] serialize() {
		HashMap<String, Object> fieldMap = new HashMap<String, Object>();
		fieldMap.put("AID", mAId);
		fieldMap.put("Tid", mTId);
		fieldMap.put("Username", mUserName);
		fieldMap.put("Password", mPassword);
		fieldMap.put("EquipmentType", mEquipmentType);
		
		fieldMap.put("SuggestHeartbeatTime", mSuggestHeartbeatTime);
		return encodeMessageContent(fieldMap, mAId);
	}
	
	public String getUserName() {
		return mUserName;
	}

}
