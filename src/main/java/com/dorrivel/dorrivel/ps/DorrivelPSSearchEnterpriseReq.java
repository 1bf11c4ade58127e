/*
 * Builds an enterprise search request with a fresh transaction id. serialize sends the search type
 * (by id or by keyword), the key, and the paging start offset and count as JSON.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSSearchEnterpriseReq extends DorrivelPSUACBase {

	public static final short SEARCH_ENTERPRISE_REQ_AID = 0x1018;
	private byte mSearchType;
	private String mSearchKey;
	private int mStartOffset;
	/**
	 * Count is a byte, so one page can ask for at most 127 results.
	 */
	private byte mCount;
	public static byte SEARCH_TYPE_ID = 0x00;
	public static byte SEARCH_TYPE_KEYWORD = 0x01;

	public DorrivelPSSearchEnterpriseReq(byte searchType, String keyword,
			int start, byte count) {
		super(SEARCH_ENTERPRISE_REQ_AID);
		mTId = DorrivelPS.getAndUpdateTid();
		mSearchType = searchType;
		mSearchKey = keyword;
		mStartOffset = start;
		mCount = count;
	}

	@Override
	protected byte[] serialize() {
		HashMap map = new HashMap();
		map.put("AID", mAId);
		map.put("Tid", mTId);
		map.put("SearchType", mSearchType);
		map.put("SearchKey", mSearchKey);
		map.put("StartOffset", mStartOffset);
		map.put("Count", mCount);
		return encodeMessageContent(map, mAId);
	}

	public String getSearchKey() {
		return mSearchKey;
	}
}
