package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSGetFavoriteMessageReq extends DorrivelPSUACBase {
	
	public static final short GET_FAVORITE_MESSAGE_REQ = 0x01ea;
	/**
	 * MAX_FAVORITE_MESSAGE_COUNT is declared but is not enforced here on messageCount.
	 */
	public static final int MAX_FAVORITE_MESSAGE_COUNT = 25;
	
	private int mMessageCount;
	private int mVersion;
	
	/**
	 * 获取收藏信息请求
	 * 序列化json格式:
	 * "{"+"AID:"+ GET_FAVORITE_MESSAGE_REQ+ ","+"Tid:" + ++mTid 
	   + "," +"MessageCount:"+ messageCount + "," +  "Version:" + version + "}";
	 * 反序列化json格式:
	 * "{"+"AID:"+ AID+ ","+"Tid:" + Tid + "}";
	 * @param messageCount 获取的消息的个数
	 * @param version 当前获取的消息的最新的一条version
	 */
	public DorrivelPSGetFavoriteMessageReq(int messageCount, int version) {
		super(GET_FAVORITE_MESSAGE_REQ);
		// A new Tid is taken per request so the reply can be matched to it.
		mTId = DorrivelPS.getAndUpdateTid();
		mMessageCount = messageCount;
		mVersion = version;
	}

	@Override
	protected byte[] serialize() {
		HashMap<String, Object> map = new HashMap<String,Object>();
		map.put("AID", mAId);
		map.put("Tid", mTId);
		map.put("MessageCount", mMessageCount);
		map.put("Version", mVersion);  	
        return encodeMessageContent(map, mAId); 			
	}

}
