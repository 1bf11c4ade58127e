/*
 * Builds the request with code 0x0208 that carries a service record. The constructor takes a fresh
 * Tid and stores each argument, and serialize puts all thirteen values, plus AID and Tid, into a
 * map under fixed keys for encodeMessageContent. The reply, DorrivelPSCreateWIServiceRsp, returns
 * an SId.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSCreateWIServiceReq extends DorrivelPSUACBase {

	public static final short CREATE_WI_SERVICE_REQ = 0x0208;
	/**
	 * These are the two values for actionType. The constructor does not check that the byte it is
	 * given is one of them; it is sent as given.
	 */
	public static final byte ACTION_TYPE_CREATE = 0x00;
	public static final byte ACTION_TYPE_MODIFY = 0x01;

	private String mSName;
	private int mSType;
	private String mProvider;
	private String mSTel;
	private String mWebsite;
	private String mAddr;
	private String mIntroduction;
	private String mContact;
	private boolean mSex;
	private String mTel;
	private String mPic;
	private byte mActionType;
	private int mSId;

	public DorrivelPSCreateWIServiceReq(String sName,
			int sType, String provider, String sTel, String website,
			String addr, String introduction, String contact, boolean sex,
			String tel, String pic, byte actionType, int sId) {
		super(CREATE_WI_SERVICE_REQ);// AID
		this.mTId = DorrivelPS.getAndUpdateTid();// 获得一个新的Tid
		this.mSName = sName;
		this.mSType = sType;
		this.mProvider = provider;
		this.mSTel = sTel;
		this.mWebsite = website;
		this.mAddr = addr;
		this.mIntroduction = introduction;
		this.mContact = contact;
		this.mSex = sex;
		this.mTel = tel;
		this.mPic = pic;
		this.mActionType = actionType;
		this.mSId = sId;
	}

	protected byte[] serialize() {
		HashMap quest = new HashMap();
		quest.put("AID", mAId);
		quest.put("Tid", mTId);
		quest.put("SName", mSName);
		quest.put("SType", mSType);
		quest.put("Provider", mProvider);
		quest.put("STel", mSTel);
		quest.put("Website", mWebsite);
		quest.put("Addr", mAddr);
		quest.put("Introduction", mIntroduction);
		quest.put("Contact", mContact);
		// Sex goes into the map boxed as a Boolean, and ActionType as a Byte, before encoding.
		quest.put("Sex", mSex);
		quest.put("Tel", mTel);
		quest.put("Pic", mPic);
		quest.put("ActionType", mActionType);
		quest.put("SId", mSId);
		return encodeMessageContent(quest, mAId);
	}
}
