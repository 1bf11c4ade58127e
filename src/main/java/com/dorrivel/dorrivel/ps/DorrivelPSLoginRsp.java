/*
 * Decodes the login reply (Aid 121, request 120) into the logon and authorize tokens, error code,
 * authorize type, user id, several version numbers, heartbeat and server times, and the Aid/Tid
 * pair, all exposed through getters.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录响应类
 * 
 */
public class DorrivelPSLoginRsp extends DorrivelPSUASBase {

	public static final short LOGIN_RSP_AID  = 121;
	private static final String TAG = "DorrivelPSLoginRsp";
	// 参数
	private byte[] mLogonToken;
	private byte mErrorId;
	private UUID mAuthorizeToken;
	private byte mUserInfoVersion;
	private byte mAuthorizedTime;
	private short mHeartbeatTime;
	private int mSubscribedEnterpriseVersion;
	private byte mAuthorizeType;
	private int mUserId;
	private int mEOrderVersion;
	private int mServTime;
	private int mFavoriteVersion;
	private int mCatalogVersion;

	public DorrivelPSLoginRsp(byte[] contentByte) {
		super(LOGIN_RSP_AID, contentByte);
	}

	@Override
	protected int deserialize(byte[] contentByte) {
		JSONObject jsonObj = decodeByte(contentByte);
		// the payload carries logon and authorize tokens, so it is not logged
		DorrivelDebug.Log(TAG, "deserialize");

		try {			
			// isNull is true both for a missing key and for JSON null, and in either case
			// mLogonToken stays null, unlike the identify challenge reply, which yields an empty
			// array.
			if (!jsonObj.isNull("LogonToken")) {
				mLogonToken = jsonObj.getString("LogonToken").getBytes();				
			}
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			mAuthorizeType = (byte) jsonObj.getInt("AuthorizeType");
			// UserInfoVersion is narrowed to a byte here though the version fields below are ints,
			// so a value of 256 reads as 0.
			mUserInfoVersion = (byte) jsonObj.getInt("UserInfoVersion");
			mAuthorizedTime = (byte) jsonObj.getInt("AuthorizedTime");
			mHeartbeatTime = (short) jsonObj.getInt("HeartbeatTime");
			mUserId = jsonObj.getInt("UserId");
			mSubscribedEnterpriseVersion = jsonObj.getInt("SubscribedEnterpriseVersion");
			mEOrderVersion = jsonObj.getInt("EOrderVersion");
			mServTime = jsonObj.getInt("ServTime");
			mFavoriteVersion = jsonObj.getInt("FavoriteVersion");
			mCatalogVersion = jsonObj.getInt("CatalogVersion");
			mAId = (short)jsonObj.getInt("Aid");
			mTId = (short)jsonObj.getInt("Tid");
			// Any key that throws stops the block and later fields keep their defaults;
			// AuthorizeToken is last, so a null token means some earlier step failed or its string
			// was not a valid UUID.
			mAuthorizeToken = UUID.fromString(jsonObj.getString("AuthorizeToken"));
		} catch (JSONException | IllegalArgumentException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}

		// The return value is the buffer length in every case, successful or not.
		return contentByte.length;
	}

	public byte[] getLogonToken() {
		return mLogonToken;
	}

	public byte getErrorId() {
		return mErrorId;
	}

	public UUID getAuthorizeToken() {
		return mAuthorizeToken;
	}

	public byte getUserInfoVersion() {
		return mUserInfoVersion;
	}

	public byte getAuthorizedTime() {
		return mAuthorizedTime;
	}

	public short getHeartbeatTime() {
		return mHeartbeatTime;
	}

	public int getSubscribedEnterpriseVersion() {
		return mSubscribedEnterpriseVersion;
	}
	
	public byte getAuthorizeType() {
		return mAuthorizeType;
	}
	
	public int getUserId() {
		return mUserId;
	}
	
	public int getEOrderVersion() {
		return mEOrderVersion;
	}
	
	public int getServTime() {
		return mServTime;
	}
	
	public int getFavoriteVersion() {
		return mFavoriteVersion;
	}

	public int getCatalogVersion() {
		return mCatalogVersion;
	}
	
}
