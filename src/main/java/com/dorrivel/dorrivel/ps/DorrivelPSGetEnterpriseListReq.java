package com.dorrivel.dorrivel.ps;

import java.util.HashMap;

public class DorrivelPSGetEnterpriseListReq extends DorrivelPSUACBase {
	
	public static final short GET_ENTERPRISE_LIST_REQ = 0x019a;
	
	private byte mCount;
	private int mEnterpriseId;
	private int mCatelogId;
	private byte mGetType;
	private int mVersion;
	
	/**
	 * 获取企业列表请求
	 * 序列化json格式:
	 * "{"+"AID:"+ GET_ENTERPRISE_LIST_REQ+ ","+"Tid:" + ++mTid +","
     * +"Count:"+ count +"," +"EnterpriseId:" + enterpriseId + "," +  
     * "CatelogId:"+ catelogId + ","+ "GetType:"+ getType + ","+ 
     * "Version:" + version + "}";
	 * 反序列化json格式:
	 * "{"+"AID:"+ Aid+ ","+"Tid:" + Tid + "}";
	 * @param count 查询的企业数量
	 * @param enterpriseId 查询的企业id
	 * @param catelogId 查询的类别
	 * @param getType 获取类型
	 * @param version 当前版本
	 */
	public DorrivelPSGetEnterpriseListReq(byte count, int enterpriseId,
			int catelogId, byte getType, int version) {
		super(GET_ENTERPRISE_LIST_REQ);
		// Each request draws its own transaction id from the shared counter.
		mTId = DorrivelPS.getAndUpdateTid();
		mCount = count;
		mEnterpriseId = enterpriseId;
		mCatelogId = catelogId;
		mGetType = getType;
		mVersion = version;
	}
	
	/**
	 * This lets the response handler see which fetch type produced the list.
	 */
	public byte getGetType() {
		return mGetType;
	}

	@Override
	protected byte[] serialize() {
		HashMap<String, Object> map = new HashMap<String,Object>();
		map.put("AID", mAId);
		map.put("Tid", mTId);
		map.put("Count", mCount);
		map.put("EnterpriseId", mEnterpriseId);
		// The key "CatelogId" must match the server's spelling.
		map.put("CatelogId", mCatelogId);		
		map.put("GetType", mGetType);
		map.put("Version", mVersion);
        return encodeMessageContent(map, mAId); 		
	}

}
