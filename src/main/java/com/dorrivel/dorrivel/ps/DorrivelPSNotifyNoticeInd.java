/*
 * Decodes a server notice indication from JSON into its priority, type, content, time and the MId,
 * EId, CId and optional SId values. It also overwrites the inherited Aid and Tid. The public byte
 * constants list the priority and type codes the caller can compare against getNoticePriority and
 * getNoticeType.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSNotifyNoticeInd extends DorrivelPSUASBase {

	private byte mNoticePriority;
	private byte mNoticeType;
	private String mNoticeContent;
	private int mNoticeTime;
	private int mMId;
	private int mEId;
	private int mCId;
	private int mSId;

	/**
	 * The priority codes are 0, 1, 2 and 4, so there is no priority with the value 3.
	 */
	public final static byte NOTICE_PRIORITY_SYSTEM = 0x00;
	public final static byte NOTICE_PRIORITY_HIGH = 0x01;
	public final static byte NOTICE_PRIORITY_MIDDLE = 0x02;
	public final static byte NOTICE_PRIORITY_LOW = 0x04;

	public final static byte NOTICE_TYPE_FIRST_LOGIN = 0x01;
	public final static byte NOTICE_TYPE_COMPLETE_PROFILE = 0x02;
	public final static byte NOTICE_TYPE_ACCEPT_FOLLOW = 0x03;
	public final static byte NOTICE_TYPE_REJECT_FOLLOW = 0x04;
	public final static byte NOTICE_TYPE_CANCEL_FOLLOW = 0x05;
	public final static byte NOTICE_TYPE_REGROUP = 0x06;
	public final static byte NOTICE_TYPE_INVITE = 0x07;
	public final static byte NOTICE_TYPE_COMMENT_REPLY = 0x08;
	public final static byte NOTICE_TYPE_NEW_WI_MESSAGE = 0x11;
	private static final String TAG = "DorrivelPSNotifyNoticeInd";
	public static final short NOTIFY_NOTICE_IND = 0x01AE;

	public DorrivelPSNotifyNoticeInd(byte[] data) {
		super(NOTIFY_NOTICE_IND, data);
	}

	@Override
	protected int deserialize(byte[] data) {
		JSONObject jsonObj = decodeByte(data);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{" + jsonObj.toString() + "}");
		try {
			// Priority and type are narrowed to byte, so a value of 128 or more wraps to a
			// negative number.
			mNoticePriority = (byte) jsonObj.getInt("NoticePriority");
			mNoticeType = (byte) jsonObj.getInt("NoticeType");
			// The content is read through the inherited getJsonString helper rather than
			// getString, unlike the other keys.
			mNoticeContent = getJsonString(jsonObj, "NoticeContent");
			mNoticeTime = jsonObj.getInt("NoticeTime");
			mMId = jsonObj.getInt("MId");
			mEId = jsonObj.getInt("EId");
			mCId = jsonObj.getInt("CId");
			mAId = (short) jsonObj.getInt("Aid");
			mTId = (short) jsonObj.getInt("Tid");
			// SId is optional. When the key is absent it is set to -1.
			if (jsonObj.has("SId")) {
				mSId = jsonObj.getInt("SId");
			} else {
				// If an earlier key throws, this line is never reached, and getSId then returns 0
				// rather than -1.
				mSId = -1;
			}
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		return data.length;
	}

	public byte getNoticePriority() {
		return mNoticePriority;
	}

	public byte getNoticeType() {
		return mNoticeType;
	}

	public String getNoticeContent() {
		return mNoticeContent;
	}

	public int getNoticeTime() {
		return mNoticeTime;
	}

	public int getMId() {
		return mMId;
	}

	public int getEId() {
		return mEId;
	}

	public int getCId() {
		return mCId;
	}

	/**
	 * Returns -1 when the indication had no SId.
	 */
	public int getSId() {
		return mSId;
	}
}
