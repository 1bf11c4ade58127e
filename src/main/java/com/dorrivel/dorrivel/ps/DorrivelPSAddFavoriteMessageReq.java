/*
 * Request carrying an enterprise id, a message id and the IsAdd flag, serialized as a JSON-style
 * field map.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSAddFavoriteMessageReq extends DorrivelPSUACBase {
	public static final short ADD_FAVORITE_MESSAGE_REQ = 0x1e0;
	
	//Specific member variables
	private int mEnterpriseId;
	private int mMessageId;
	private boolean mIsAdd;
	
	public DorrivelPSAddFavoriteMessageReq(int enterpriseId, int messageId, boolean isAdd)
	{
		super(ADD_FAVORITE_MESSAGE_REQ);
		// Each instance takes the next shared transaction id when it is built, not when it is
		// sent, so build order sets Tid order.
		mTId = DorrivelPS.getAndUpdateTid(); 
		mEnterpriseId = enterpriseId;
		mMessageId = messageId;
		mIsAdd = isAdd;
	}
	
	/**
	 * The key names are the wire field names; encodeMessageContent turns the map and the AID into
	 * bytes.
	 */
	protected byte[] serialize( ) {
		
		HashMap<String, Object> namedValue = new HashMap<String, Object>();
		
		namedValue.put("AID", mAId);
		namedValue.put("Tid", mTId);
		namedValue.put("EnterpriseId", mEnterpriseId);
		namedValue.put("MessageId", mMessageId);
		namedValue.put("IsAdd", mIsAdd);
		
		return encodeMessageContent(namedValue, mAId);
	}
	
	public int getEnterpriseId(){
		return mEnterpriseId;
	}
	
	public int getMessageId(){
		return mMessageId;
	}
	
	public boolean getIsAdd(){
		return mIsAdd;
	}
}
