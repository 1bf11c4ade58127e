/*
 * Parses the user information response: the payload is decoded to JSON, the profile strings and
 * integer fields are copied into members, and getters expose them. Its Aid, 201, is one more than
 * the request's 200.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取用户信息响应类
 */
public class DorrivelPSGetUserInforRsp extends DorrivelPSUASBase {

	public static final short GET_USER_INFOR_RSP_AID  = 201;
	private static final String TAG = "DorrivelPSGetUserInforRsp";
	// 参数
	private String mNickname;
	private String mEmail;
	private String mBirthday;
	private int mVocation;
	private int mEducation;
	private int mRegion;
	private int mCity;
	private int mUserInfoVersion;
	
	public DorrivelPSGetUserInforRsp(byte[] contentByte) {
		super(GET_USER_INFOR_RSP_AID, contentByte);
	}

	@Override
	protected int deserialize(byte[] contentByte) {
		
		JSONObject jsonObj = decodeByte(contentByte);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");

		try {
			// Strings go through getJsonString and ints through getInt; the first missing or
			// mistyped key throws and leaves every later field, including Aid and Tid, at its
			// default (null or 0).
			mNickname = getJsonString(jsonObj, "Nickname");
			mEmail = getJsonString(jsonObj, "Email");
			mBirthday = getJsonString(jsonObj, "Birthday");
			mVocation = jsonObj.getInt("Vocation");
			mCity = jsonObj.getInt("City");
			mEducation = jsonObj.getInt("Education");
			mRegion = jsonObj.getInt("Region");
			mUserInfoVersion = jsonObj.getInt("UserInfoVersion");
			
			mAId = (short) jsonObj.getInt("Aid");
			mTId = (short) jsonObj.getInt("Tid");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}

		// Reports the whole buffer as consumed even when parsing failed, so callers cannot tell a
		// failure from this value.
		return contentByte.length;
	}

	public String getNickname() {
		return mNickname;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getBirthday() {
		return mBirthday;
	}

	public int getVocation() {
		return mVocation;
	}

	public int getEducation() {
		return mEducation;
	}

	public int getRegion() {
		return mRegion;
	}

	public int getCity() {
		return mCity;
	}

	public int getUserInfoVersion() {
		return mUserInfoVersion;
	}

}
