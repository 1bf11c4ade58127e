/*
 * Decodes the identify challenge reply (Aid 113) into logon token bytes, user id, error code,
 * authorize details, heartbeat and server times, catalog version and the Aid/Tid pair. Getters
 * return the stored values, including the byte array itself.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证信息响应类
 */
public class DorrivelPSIdentifyChallengeRsp extends DorrivelPSUASBase {

	public static final short IDENTIFY_CHALLENGE_RSP_AID = 113;

	private static final String TAG = "DorrivelPSIdentifyChallengeRsp";
	// 参数
	private byte[] mLogonToken;
	private int mUserId;
	private byte mErrorId;
	private byte mAuthorizeType;
	private UUID mAuthorizeToken;
	private byte mAuthorizedTime;
	private short mHeartbeatTime;
	private int mServTime;
	private int mCatalogVersion;

	public DorrivelPSIdentifyChallengeRsp(byte[] contentByte) {
		super(IDENTIFY_CHALLENGE_RSP_AID, contentByte);
	}

	@Override
	protected int deserialize(byte[] contentByte) {

		JSONObject jsonObj = decodeByte(contentByte);
		// the payload carries logon and authorize tokens, so it is not logged
		DorrivelDebug.Log(TAG, "deserialize");

		try {
			// optString and optInt do not throw: a missing LogonToken becomes an empty string and
			// so an empty byte array, and a missing UserId becomes 0. getBytes uses the platform
			// default charset.
			String logonToken = jsonObj.optString("LogonToken");
			mLogonToken = logonToken.getBytes();
			mUserId = jsonObj.optInt("UserId");
			mErrorId = (byte) jsonObj.getInt("ErrorId");
			mAuthorizeType = (byte) jsonObj.getInt("AuthorizeType");
			// AuthorizedTime is cast to byte and HeartbeatTime to short, so larger values wrap.
			mAuthorizedTime = (byte) jsonObj.getInt("AuthorizedTime");
			mHeartbeatTime = (short) jsonObj.getInt("HeartbeatTime");
			mServTime = jsonObj.getInt("ServTime");
			mCatalogVersion = jsonObj.getInt("CatalogVersion");

			mAId = (short) jsonObj.getInt("Aid");
			mTId = (short) jsonObj.getInt("Tid");
			// Parsed last, so any earlier failure leaves the token null; a string that is not a
			// valid UUID throws IllegalArgumentException, which the catch also handles.
			mAuthorizeToken = UUID.fromString(jsonObj.getString("AuthorizeToken"));

		} catch (JSONException | IllegalArgumentException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}

		return contentByte.length;
	}

	public byte[] getLogonToken() {
		return mLogonToken;
	}

	public int getUserId() {
		return mUserId;
	}

	public byte getErrorId() {
		return mErrorId;
	}

	public byte getAuthorizeType() {
		return mAuthorizeType;
	}

	public UUID getAuthorizeToken() {
		return mAuthorizeToken;
	}

	public byte getAuthorizedTime() {
		return mAuthorizedTime;
	}

	public short getHeartbeatTime() {
		return mHeartbeatTime;
	}

	public int getServTime() {
		return mServTime;
	}

	public int getCatalogVersion() {
		return mCatalogVersion;
	}
}
