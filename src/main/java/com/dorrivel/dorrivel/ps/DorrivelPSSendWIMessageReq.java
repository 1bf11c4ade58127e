/*
 * Builds a request to send a message with content, a link, a picture link and an SId to a set of
 * recipients. The recipients are given as catalog ids, user-catalog relations and a combined int
 * array, along with a send type. The constructor draws a fresh transaction id, and serialize packs
 * everything into one JSON map.
 */
package com.dorrivel.dorrivel.ps;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class DorrivelPSSendWIMessageReq extends DorrivelPSUACBase {

	private String mContent;
	private String mUrl;
	private String mPicUrl;
	private int mSId;
	private ArrayList<Integer> mCIds;
	private DorrivelPSStruct.WIUserCatalogRelation[]  mUsers;
	private int[] mUsersAndCIds;
	private byte mSendType;
	public static final short SEND_WI_MESSAGE_REQ = 0x105E;

	public DorrivelPSSendWIMessageReq(String content, String url, String picurl, int sid,
			ArrayList<Integer> cids, DorrivelPSStruct.WIUserCatalogRelation[] users,
			int[] usersandcids, byte sendtype) {
		super(SEND_WI_MESSAGE_REQ);
		// A new id is taken from the shared counter for every request built.
		mTId = DorrivelPS.getAndUpdateTid();
		mContent = content;
		mUrl = url;
		mPicUrl = picurl;
		mSId = sid;
		mCIds = cids;
		mUsers = users;
		mUsersAndCIds = usersandcids;
		mSendType = sendtype;
	}

	@Override
	protected byte[] serialize() {
		HashMap map = new HashMap();
		map.put("AID", mAId);
		map.put("Tid", mTId);
		map.put("Content", mContent);
		map.put("Url", mUrl);
		map.put("PicUrl", mPicUrl);
		map.put("SId", mSId);
		// Only the catalog-id list is wrapped in a JSONArray. The user relations and the int array
		// are put in as raw Java arrays, and how they are written is left to encodeMessageContent.
		map.put("CIds", new JSONArray(mCIds));
		map.put("Users", mUsers);
		map.put("UsersAndCIds", mUsersAndCIds);
		map.put("SendType", mSendType);
		return encodeMessageContent(map, mAId);
	}


}
