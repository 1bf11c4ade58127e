/*
 * Builds a request that updates the user's profile (nickname, email, birthday string and the
 * vocation, education, region and city codes). The constructor takes a fresh transaction id and
 * stores every value, serialize sends all seven under fixed JSON keys, and the getters return the
 * values as given.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSSetUserInforReq extends DorrivelPSUACBase {

	private String mNickname;
	private String mEmail;
	private String mBirthday;
	private int mVocation;
	private int mEducation;
	private int mRegion;
	private int mCity;
	public static final short SET_USER_INFOR_REQ = 0x00D2;

	public DorrivelPSSetUserInforReq(String nickname, String email, String birthday,
			int vocation, int education, int region, int city) {
		super(SET_USER_INFOR_REQ);
		// Each request draws its own Tid from the shared DorrivelPS counter.
		mTId = DorrivelPS.getAndUpdateTid();
		mNickname = nickname;
		mEmail = email;
		mBirthday = birthday;
		mVocation = vocation;
		mEducation = education;
		mRegion = region;
		mCity = city;
	}

	@Override
	protected byte[] serialize() {
		// Every field is always sent, so a null string or zero code is passed through rather than
		// left out.
		HashMap map = new HashMap();
		map.put("AID", mAId);
		map.put("Tid", mTId);
		map.put("Nickname", mNickname);
		map.put("Email", mEmail);
		map.put("Birthday", mBirthday);
		map.put("Vocation", mVocation);
		map.put("Education", mEducation);
		map.put("Region", mRegion);
		map.put("City", mCity);
		return encodeMessageContent(map, mAId);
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
}
