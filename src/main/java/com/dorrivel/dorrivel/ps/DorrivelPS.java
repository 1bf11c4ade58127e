package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelByteConvert;
import com.dorrivel.dorrivel.util.DorrivelDebug;

public class DorrivelPS {
	private static final String TAG = "DorrivelPS";
	
	public static final int TOTAL_LENTH_SIZE = 4;
	public static final int AID_SIZE = 2;
	private static short mTid = 0;
	private static Object mLock = new Object();
	
	/**
	 * Transaction ids count 1, 2, … up to 32767; the next overflows negative and is reset to 0.
	 */
	public static short getAndUpdateTid(){
		synchronized (mLock) {
			mTid++;
			if(mTid < 0){
				mTid = 0;
			}
			return mTid;
		} 
	}
	
	public static void resetTid(){
		synchronized (mLock) {
			mTid = 0;
		} 
	}
	
	public static byte[] serialize(DorrivelPSUACBase data){
		return data.serialize();
	}
	
	// Input len parameter is for protection, we MUST ensure len >= TOTAL_LENTH_SIZE.
	// Deserialized data includes total length, AID, JSON object, except for HTTP rsp message.
	// The data.length is unknown for deserialize method, since data buffer may be received more than one message.
	public static DorrivelPSUASBase deserialize(byte[] data, int len){
		DorrivelPSUASBase result = null;
		
		if(data != null)
		{
			boolean isHttp = isHttp(data);
			
			if(isHttp)
			{
				result = new DorrivelPSNavInfoRsp(data);
				result.setDeserializeLen(len);
			}
			else
			{
				// The first 4 bytes hold the total frame length, with the header included.
				int totalLen = DorrivelByteConvert.ByteToInt(data);
				
				// A frame is accepted only when it holds at least its 6-byte header and lies
				// wholly within both len and the buffer; otherwise null is returned, for example
				// when more bytes are still needed.
				if(totalLen >= TOTAL_LENTH_SIZE + AID_SIZE && totalLen <= len && totalLen <= data.length)
				{
					byte[] rspAidBuffer = new byte[AID_SIZE];
					System.arraycopy(data, TOTAL_LENTH_SIZE, rspAidBuffer, 0, AID_SIZE);
					short rspAId = DorrivelByteConvert.ByteToShort(rspAidBuffer); 
							
					// For a total length of 50 the JSON body is 50 - 4 - 2 = 44 bytes, starting at
					// offset 6.
					byte[] jsonObject = new byte[totalLen - TOTAL_LENTH_SIZE - AID_SIZE];
					System.arraycopy(data, TOTAL_LENTH_SIZE + AID_SIZE, jsonObject, 0, totalLen - TOTAL_LENTH_SIZE - AID_SIZE);
					// Response and indication AIDs
					switch(rspAId)
					{
						case 117:
							
							result = new DorrivelPSHeartbeatRsp(jsonObject);
							
							break;
						case 119:
							
							result = new DorrivelPSLogoutRsp(jsonObject);
							
							break;
						case 115:
							
							result = new DorrivelPSFastLoginRsp(jsonObject);
							
							break;
						case 113:
							
							result = new DorrivelPSIdentifyChallengeRsp(jsonObject);
							
							break;
						case 430:
							
							result = new DorrivelPSNotifyNoticeInd(jsonObject);
							
							break;
							
						case 460:
							
							result = new DorrivelPSNotifyMessageCommentsInd(jsonObject);
							
							break;
							
						case 101:
							
							result = new DorrivelPSRegisterRsp(jsonObject);
							
							break;
						case 121:
							
							result = new DorrivelPSLoginRsp(jsonObject);
							
							break;
						case 111:
							
							result = new DorrivelPSGetPolicyRsp(jsonObject);
							
							break;
							
						case 130:
							
							result = new DorrivelPSKickOffInd(jsonObject);
							
							break;
							
						case 201:
							
							result = new DorrivelPSGetUserInforRsp(jsonObject);
							
							break;
						case 211:
							
							result = new DorrivelPSSetUserInforRsp(jsonObject);
							
							break;
							
						case 241:
							
							result = new DorrivelPSModifyUserPswRsp(jsonObject);
							
							break;
							
						case 221:
							
							result = new DorrivelPSGetSubscribedEnterpriseListRsp(jsonObject);
							
							break;
							
						case 230:
							
							result = new DorrivelPSNotifySubscribedEnterpriseListInd(jsonObject);
							
							break;
							
						case 301:
							
							result = new DorrivelPSSubscribeRsp(jsonObject);
							
							break;
	
						case 411:
							
							result = new DorrivelPSGetEnterpriseListRsp(jsonObject);
							
							break;
							
						case 401:
							
							result = new DorrivelPSGetSubscribeWIMessageRsp(jsonObject);
							
							break;
							
						case 421:
							
							result = new DorrivelPSGetNoticeRsp(jsonObject);
							
							break;
							
						case 441:
							
							result = new DorrivelPSGetCommentCountRsp(jsonObject);
							
							break;
							
						case 451:
							
							result = new DorrivelPSGetCommentRsp(jsonObject);
							
							break;
							
						case 471:
							
							result = new DorrivelPSCommentNewsRsp(jsonObject);
							
							break;
							
						case 481:
							
							result = new DorrivelPSAddFavoriteMessageRsp(jsonObject);
							
							break;
						
						case 491:
							
							result = new DorrivelPSGetFavoriteMessageRsp(jsonObject);
							
							break;
							
						case 501:
							
							result = new DorrivelPSGradeWIServiceRsp(jsonObject);
							
							break;
							
						case 521:
							
							result = new DorrivelPSCreateWIServiceRsp(jsonObject);
							
							break;
							
						case 531:
							
							result = new DorrivelPSAddWIServicePicRsp(jsonObject);
							
							break;
							
						case 561:
							
							result = new DorrivelPSGetPictureWallRsp(jsonObject);
							
							break;
							
						case 541:
							
							result = new DorrivelPSDeleteWIServicePicRsp(jsonObject);
							
							break;
							
						case 551:
							
							result = new DorrivelPSSetWIServiceLogoRsp(jsonObject);
							
							break;
							
						case 511:
							
							result = new DorrivelPSComplaintWIServiceRsp(jsonObject);
							
							break;
							
						case 151:
							
							result = new DorrivelPSForgetPasswordRsp(jsonObject);
							
							break;
							
						case 161:
							
							result = new DorrivelPSForgetPasswordACKRsp(jsonObject);
							
							break;
							
						case 4161:
							
							result = new DorrivelPSGetCatalogListRsp(jsonObject);
							
							break;
							
						case 4101:
							
							result = new DorrivelPSGetMyCommentRsp(jsonObject);
							
							break;
							
						case 4171:
							
							result = new DorrivelPSGetMyServiceListRsp(jsonObject);
							
							break;
							
						case 4181:
							
							result = new DorrivelPSGetServiceGroupListRsp(jsonObject);
							
							break;
							
						case 4201:
	
							result = new DorrivelPSGetServiceGroupContactRsp(jsonObject);
							
							break;
						
						case 4151:
							
							result = new DorrivelPSGetSubscribedEnterpriseMsgCountRsp(jsonObject);
							
							break;
							
						case 4131:
							
							result = new DorrivelPSGetEnterpriseBusinessCardRsp(jsonObject);
							
							break;
							
						case 4191:
							
							result = new DorrivelPSSendWIMessageRsp(jsonObject);
							
							break;
							
						case 4121:
							
							result = new DorrivelPSSearchEnterpriseRsp(jsonObject);
							
							break;
							
						// Unknown AIDs give null even when the frame itself is complete.
						default:	
						break;
					}
					if(result != null)
					{
						// Records how many bytes this frame used so the caller can move on to the
						// next frame in the buffer.
						result.setDeserializeLen(totalLen);
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Checks that the buffer starts with the ASCII bytes "HTTP", which marks the navigation reply.
	 */
	private static boolean isHttp(byte[] data)
	{
		if('H' == data[0] && 'T' == data[1] && 'T' == data[2] && 'P' == data[3])
			{
				return true;
			}
		return false;
		}
	
	/**
	 * Each request AID listed here has a matching response AID one higher, as in 480 and 481.
	 */
	public static boolean isReq( short aid ) {	
		boolean isReq = false;
		// Request AIDs
		switch (aid) {
		case 98:
		case 100:
		case 110:
		case 112:
		case 114:
		case 116:
		case 118:
		case 120:
		case 150:
		case 160:
		case 200:
		case 210:
		case 220:
		case 240:
		case 300:
		case 400:
		case 410:
		case 420:
		case 440:
		case 450:
		case 470:
		case 480:
		case 490:
		case 500:
		case 510:
		case 520:
		case 530:
		case 540:
		case 550:
		case 560:
		case 4100:
		case 4110:
		case 4120:
		case 4130:
		case 4150:
		case 4160:
		case 4170:
		case 4180:
		case 4190:
		case 4200:
			isReq = true;
			break;
			
		default:
		break;
		}
		
		DorrivelDebug.Log(TAG, "isReq aid["+aid+"] result["+isReq+"]");
		
		return isReq;
	}
	
	public static boolean isRsp( short aid ) {
		boolean isRsp = false;
		// Response AIDs
		switch (aid) {
		case 99:
		case 101:
		case 111:
		case 113:
		case 115:
		case 117:
		case 119:
		case 121:
		case 151:
		case 161:
		case 201:
		case 211:
		case 221:
		case 241:
		case 301:
		case 401:
		case 411:
		case 421:
		case 441:
		case 451:
		case 471:
		case 481:
		case 491:
		case 501:
		case 511:
		case 521:
		case 531:
		case 541:
		case 551:
		case 561:
		case 4101:
		case 4121:
		case 4131:
		case 4151:
		case 4161:
		case 4171:
		case 4181:
		case 4191:
		case 4201:
		      isRsp = true;
			break;
			
		default:
		break;
		}
		
		DorrivelDebug.Log(TAG, "isRsp aid["+aid+"] result["+isRsp+"]");
		
		return isRsp;
	}
	
	public static boolean isInd( short aid ) {
		boolean isInd = false;
		// Indication AIDs
		switch (aid) {
		case 130:
			
		case 230:
			
		case 430:
			
		case 460:
			isInd = true;
			break;
			
		default:
		break;
		}
		
		DorrivelDebug.Log(TAG, "isInd aid["+aid+"] result["+isInd+"]");
		
		return isInd;
	}
	
	/**
	 * Timeouts are 5 s for AID 116, 2 s for 118, and 30 s for every other AID.
	 */
	public static long getWaitRspTime(short aid){
		long waitRspTime = 30*1000L;
		
		switch(aid){
		case 116:
			waitRspTime = 5*1000;
			break;
		case 118:
			waitRspTime = 2*1000;
			break;
		}
		
		DorrivelDebug.Log(TAG, "getWaitRspTime aid["+aid+"] time["+waitRspTime+"]");
		
		return waitRspTime;
	}
}
