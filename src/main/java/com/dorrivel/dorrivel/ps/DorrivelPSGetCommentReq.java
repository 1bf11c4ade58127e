package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSGetCommentReq extends DorrivelPSUACBase{
	
	public static final short GET_COMMENT_REQ = 0x01c2;
	
	private int mEnterpriseId;
	private int mMessageId;
	private int mCommentId;
	private byte mOrderType;
	private byte mCommentCount;

	/**
	 * 获取留言请求
	 * 序列化json格式:
	 * "{"+"AID:"+ GET_COMMENT_REQ+ ","+"Tid:" + ++mTid +"," 
     * +"EnterpriseId:"+ enterpriseId +"," +"MessageId:" + messageId + "," +  
     * "CommentId:"+ commentId + ","+ "OrderType:"+ orderType + ","+ "CommentCount:" + commentCount + "}";
	 * 反序列化json格式:
	 * "{"+"AID:"+ AID+ ","+"Tid:" + Tid + "}";
	 * 获取新闻留言请求
	 * @param enterpriseId 企业id
	 * @param messageId 消息id
	 * @param commentId 留言id
	 * @param orderType 排序方式
	 * @param commentCount 留言条数
	 */
	public DorrivelPSGetCommentReq(int enterpriseId, int messageId, 
			int commentId, byte orderType, byte commentCount) {
		super(GET_COMMENT_REQ);
		// A fresh transaction id is taken per request, so the reply's Tid can be matched back to
		// this request.
		mTId = DorrivelPS.getAndUpdateTid();
		mEnterpriseId = enterpriseId;
		mMessageId = messageId;
		mCommentId = commentId;
		mOrderType = orderType;
		mCommentCount = commentCount;
	}

	@Override
	protected byte[] serialize() {
		HashMap<String, Object> map = new HashMap<String,Object>();
		map.put("AID", mAId);
		map.put("Tid", mTId);
		map.put("EnterpriseId", mEnterpriseId);
		map.put("MessageId", mMessageId);
		map.put("CommentId", mCommentId);
		// The byte fields go into the map boxed as Byte, so the encoder receives them as byte
		// values rather than int.
		map.put("OrderType", mOrderType);
		map.put("CommentCount", mCommentCount);
        return encodeMessageContent(map, mAId); 		
	}
	
	public int getEnterpriseId(){
		return mEnterpriseId;
	}
	
	/**
	 * Together with getOrderType, this lets the response handler know which message and sort order
	 * the request was for.
	 */
	public int getMessageId() {
		return mMessageId;
	}
	
	public byte getOrderType() {
		return mOrderType;
	}
}
