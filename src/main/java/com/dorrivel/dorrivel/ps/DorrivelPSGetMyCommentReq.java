/*
 * Builds the request for the user's own comments or for replies to the user. The constructor takes
 * a fresh transaction id and stores the paging and type values, and serialize writes them with AID
 * and Tid into the map for encodeMessageContent.
 */
package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSGetMyCommentReq extends DorrivelPSUACBase {
	
	public static final short GET_MY_COMMENT_REQ = 0x1004;
	
	public static final byte COMMENT_TYPE_MY_COMMENT = 0x0;
	public static final byte COMMENT_TYPE_REPLY_ME = 0x01;
	
	private int mCommentId;
	private byte mOrderType;
	private int mCommentCount;
	private byte mGetType;
	
	/**
	 * 获取我的留言请求
	 * 序列化json格式:
	 * "{"+"AID:"+ GET_MY_COMMENT_REQ+ ","+"Tid:" + ++mTid +","
     * +"CommentId:"+ commentId + ","+ "OrderType:"+ orderType + ","+ 
     * "CommentCount:"+ commentCount + ","+ "GetTypes:" + getType + "}";
	 * 反序列化json格式:
	 * "{"+"AID:"+ AID+ ","+"Tid:" + Tid + "}";
	 * @param getType 种类 0为我的评论，1为的@Me
	 */
	public DorrivelPSGetMyCommentReq(int commentId, byte orderType, int commentCount, byte getType) {
		super(GET_MY_COMMENT_REQ);
		mTId = DorrivelPS.getAndUpdateTid();		
		mCommentId = commentId;
		mOrderType = orderType;
		mCommentCount = commentCount;
		mGetType = getType;
	}

	@Override
	protected byte[] serialize() {
		HashMap<String, Object> map = new HashMap<String,Object>();
		map.put("AID", mAId);
		map.put("Tid", mTId);
		map.put("CommentId", mCommentId);
		map.put("OrderType", mOrderType);
		map.put("CommentCount", mCommentCount);
		// The type goes out under the key GetTypes, in the plural, and the comment count here is
		// an int rather than a byte.
		map.put("GetTypes", mGetType);
        return encodeMessageContent(map, mAId); 				
	}
	
	/**
	 * Both getters return the values exactly as they were passed to the constructor.
	 */
	public byte getGetType() {
		return mGetType;
	}
	
	public byte getOrderType() {
		return mOrderType;
	}

}
