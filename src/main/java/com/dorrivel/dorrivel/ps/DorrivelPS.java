/*
 * Encodes and decodes protocol messages and classifies application IDs (AIDs). Outgoing requests
 * serialize themselves. Incoming bytes are either an HTTP reply, wrapped whole in
 * DorrivelPSNavInfoRsp, or a binary frame made of a 4-byte total length, a 2-byte AID and a JSON
 * body. deserialize cuts that body out and hands it to the response or indication class whose AID
 * constant matches. The transaction id counter shared by all requests lives here under mLock,
 * along with the isReq, isRsp and isInd lookups and the per-AID response wait times.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelByteConvert;
import com.dorrivel.dorrivel.util.DorrivelDebug;

public class DorrivelPS {
	private static final String TAG = "DorrivelPS";
	
	public static final int TOTAL_LENGTH_SIZE = 4;
	public static final int AID_SIZE = 2;
	/**
	 * Shared by all threads; read and written only under mLock.
	 */
	private static short mTid = 0;
	private static Object mLock = new Object();
	
	/**
	 * Increments and then returns, so the first call after start or resetTid gives 1. Once 32767
	 * is reached, the next increment wraps the short to -32768, which is reset to 0, so the
	 * sequence runs 32766, 32767, 0, 1.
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
	
	/**
	 * The next getAndUpdateTid after this returns 1.
	 */
	public static void resetTid(){
		synchronized (mLock) {
			mTid = 0;
		} 
	}
	
	/**
	 * Delegates to the message's own serialize, which each request subclass overrides to build its
	 * field map.
	 */
	public static byte[] serialize(DorrivelPSUACBase data){
		return data.serialize();
	}
	
	// Input len parameter is for protection, we MUST ensure len >= TOTAL_LENGTH_SIZE.
	// Deserialized data includes total length, AID, JSON object, except for HTTP rsp message.
	// The data.length is unknown for deserialize method, since data buffer may be received more than one message.
	public static DorrivelPSUASBase deserialize(byte[] data, int len){
		// Stays null unless an HTTP reply or a complete frame with a known AID is found; a null
		// array also gives null.
		DorrivelPSUASBase result = null;
		
		if(data != null)
		{
			// isHttp reads the first four bytes, so data must hold at least four.
			boolean isHttp = isHttp(data);
			
			if(isHttp)
			{
				result = new DorrivelPSNavInfoRsp(data);
				// An HTTP reply has no length prefix, so the whole valid count len is recorded as
				// its length.
				result.setDeserializeLen(len);
			}
			else
			{
				// The frame's first four bytes give its total length, header included, as
				// converted by DorrivelByteConvert.
				int totalLen = DorrivelByteConvert.ByteToInt(data);
				
				// Accepts only a frame at least 6 bytes long (length plus AID) that fits within
				// both the valid count and the array. Example: with len 12 and a length field of
				// 10 the frame passes, and the 2 extra bytes belong to the next message; with a
				// length field of 20 it fails, so a frame not yet fully in the buffer gives null.
				if(totalLen >= TOTAL_LENGTH_SIZE + AID_SIZE && totalLen <= len && totalLen <= data.length)
				{
					byte[] rspAidBuffer = new byte[AID_SIZE];
					// The AID sits right after the length field, at bytes 4 and 5.
					System.arraycopy(data, TOTAL_LENGTH_SIZE, rspAidBuffer, 0, AID_SIZE);
					short rspAId = DorrivelByteConvert.ByteToShort(rspAidBuffer); 
							
					// The body length is totalLen minus 6; for totalLen 10 the body is bytes 6 to
					// 9, four bytes.
					byte[] jsonObject = new byte[totalLen - TOTAL_LENGTH_SIZE - AID_SIZE];
					System.arraycopy(data, TOTAL_LENGTH_SIZE + AID_SIZE, jsonObject, 0, totalLen - TOTAL_LENGTH_SIZE - AID_SIZE);
					// Response and indication AIDs
					switch(rspAId)
					{
						// Case labels must be distinct compile-time constants, so two classes
						// sharing an AID value would stop this switch from compiling.
						case DorrivelPSHeartbeatRsp.HEARTBEAT_RSP_AID:
							
							result = new DorrivelPSHeartbeatRsp(jsonObject);
							
							break;
						case DorrivelPSLogoutRsp.LOGOUT_RSP_AID:
							
							result = new DorrivelPSLogoutRsp(jsonObject);
							
							break;
						case DorrivelPSFastLoginRsp.FAST_LOGIN_RSP_AID:
							
							result = new DorrivelPSFastLoginRsp(jsonObject);
							
							break;
						case DorrivelPSIdentifyChallengeRsp.IDENTIFY_CHALLENGE_RSP_AID:
							
							result = new DorrivelPSIdentifyChallengeRsp(jsonObject);
							
							break;
						case DorrivelPSNotifyNoticeInd.NOTIFY_NOTICE_IND:
							
							result = new DorrivelPSNotifyNoticeInd(jsonObject);
							
							break;
							
						case DorrivelPSNotifyMessageCommentsInd.NOTIFY_MESSAGE_COMMENTS_IND:
							
							result = new DorrivelPSNotifyMessageCommentsInd(jsonObject);
							
							break;
							
						case DorrivelPSRegisterRsp.REGISTER_RSP_AID:
							
							result = new DorrivelPSRegisterRsp(jsonObject);
							
							break;
						case DorrivelPSLoginRsp.LOGIN_RSP_AID:
							
							result = new DorrivelPSLoginRsp(jsonObject);
							
							break;
						case DorrivelPSGetPolicyRsp.GET_POLICY_RSP_AID:
							
							result = new DorrivelPSGetPolicyRsp(jsonObject);
							
							break;
							
						case DorrivelPSKickOffInd.KICKOFF_IND_AID:
							
							result = new DorrivelPSKickOffInd(jsonObject);
							
							break;
							
						case DorrivelPSGetUserInforRsp.GET_USER_INFOR_RSP_AID:
							
							result = new DorrivelPSGetUserInforRsp(jsonObject);
							
							break;
						case DorrivelPSSetUserInforRsp.SET_USER_INFOR_RSP_AID:
							
							result = new DorrivelPSSetUserInforRsp(jsonObject);
							
							break;
							
						case DorrivelPSModifyUserPswRsp.MODIFY_USER_PASSWORD_RSP:
							
							result = new DorrivelPSModifyUserPswRsp(jsonObject);
							
							break;
							
						case DorrivelPSGetSubscribedEnterpriseListRsp.GET_SUBENTERPRISE_LIST_RSP_AID:
							
							result = new DorrivelPSGetSubscribedEnterpriseListRsp(jsonObject);
							
							break;
							
						case DorrivelPSNotifySubscribedEnterpriseListInd.NOTIFY_SUBENTERPRISE_LIST_IND_AID:
							
							result = new DorrivelPSNotifySubscribedEnterpriseListInd(jsonObject);
							
							break;
							
						case DorrivelPSSubscribeRsp.SUBSCRIBE_RSP_AID:
							
							result = new DorrivelPSSubscribeRsp(jsonObject);
							
							break;
	
						case DorrivelPSGetEnterpriseListRsp.GET_ENTERPRISE_LIST_RSP:
							
							result = new DorrivelPSGetEnterpriseListRsp(jsonObject);
							
							break;
							
						case DorrivelPSGetSubscribeWIMessageRsp.GET_SUBSCRIBE_WIMESSAGE_RSP:
							
							result = new DorrivelPSGetSubscribeWIMessageRsp(jsonObject);
							
							break;
							
						case DorrivelPSGetNoticeRsp.GET_NOTICE_RSP:
							
							result = new DorrivelPSGetNoticeRsp(jsonObject);
							
							break;
							
						case DorrivelPSGetCommentCountRsp.GET_COMMENT_COUNT_RSP:
							
							result = new DorrivelPSGetCommentCountRsp(jsonObject);
							
							break;
							
						case DorrivelPSGetCommentRsp.GET_COMMENT_RSP:
							
							result = new DorrivelPSGetCommentRsp(jsonObject);
							
							break;
							
						case DorrivelPSCommentNewsRsp.COMMENT_NEWS_RSP:
							
							result = new DorrivelPSCommentNewsRsp(jsonObject);
							
							break;
							
						case DorrivelPSAddFavoriteMessageRsp.ADD_FAVORITE_MESSAGE_RSP:
							
							result = new DorrivelPSAddFavoriteMessageRsp(jsonObject);
							
							break;
						
						case DorrivelPSGetFavoriteMessageRsp.GET_FAVORITE_MESSAGE_RSP:
							
							result = new DorrivelPSGetFavoriteMessageRsp(jsonObject);
							
							break;
							
						case DorrivelPSGradeWIServiceRsp.GRADE_WI_SERVICE_RSP:
							
							result = new DorrivelPSGradeWIServiceRsp(jsonObject);
							
							break;
							
						case DorrivelPSCreateWIServiceRsp.CREATE_WI_SERVICE_RSP:
							
							result = new DorrivelPSCreateWIServiceRsp(jsonObject);
							
							break;
							
						case DorrivelPSAddWIServicePicRsp.ADD_WI_SERVICE_PICTURE_RSP:
							
							result = new DorrivelPSAddWIServicePicRsp(jsonObject);
							
							break;
							
						case DorrivelPSGetPictureWallRsp.GET_PICTURE_WALL_RSP:
							
							result = new DorrivelPSGetPictureWallRsp(jsonObject);
							
							break;
							
						case DorrivelPSDeleteWIServicePicRsp.DELETE_WI_SERVICE_PICTURE_RSP:
							
							result = new DorrivelPSDeleteWIServicePicRsp(jsonObject);
							
							break;
							
						case DorrivelPSSetWIServiceLogoRsp.SET_WI_SERVICE_LOGO_RSP:
							
							result = new DorrivelPSSetWIServiceLogoRsp(jsonObject);
							
							break;
							
						case DorrivelPSComplaintWIServiceRsp.COMPLAINT_WI_SERVICE_RSP:
							
							result = new DorrivelPSComplaintWIServiceRsp(jsonObject);
							
							break;
							
						case DorrivelPSForgetPasswordRsp.FORGET_PASSWORD_RSP:
							
							result = new DorrivelPSForgetPasswordRsp(jsonObject);
							
							break;
							
						case DorrivelPSForgetPasswordACKRsp.FORGET_PASSWORD_ACK_RSP:
							
							result = new DorrivelPSForgetPasswordACKRsp(jsonObject);
							
							break;
							
						case DorrivelPSGetCatalogListRsp.GET_CATALOG_LIST_RSP:
							
							result = new DorrivelPSGetCatalogListRsp(jsonObject);
							
							break;
							
						case DorrivelPSGetMyCommentRsp.GET_MY_COMMENT_RSP:
							
							result = new DorrivelPSGetMyCommentRsp(jsonObject);
							
							break;
							
						case DorrivelPSGetMyServiceListRsp.GET_MY_SERVICE_LIST_RSP:
							
							result = new DorrivelPSGetMyServiceListRsp(jsonObject);
							
							break;
							
						case DorrivelPSGetServiceGroupListRsp.GET_SERVICE_GROUP_LIST_RSP:
							
							result = new DorrivelPSGetServiceGroupListRsp(jsonObject);
							
							break;
							
						case DorrivelPSGetServiceGroupContactRsp.GET_SERVICE_GROUP_CONTACT_RSP:
	
							result = new DorrivelPSGetServiceGroupContactRsp(jsonObject);
							
							break;
						
						case DorrivelPSGetSubscribedEnterpriseMsgCountRsp.GET_SUBSCRIBED_ENTERPRISE_MSG_COUNT_RSP:
							
							result = new DorrivelPSGetSubscribedEnterpriseMsgCountRsp(jsonObject);
							
							break;
							
						case DorrivelPSGetEnterpriseBusinessCardRsp.GET_ENTERPRISE_BUSINESS_RSP_AID:
							
							result = new DorrivelPSGetEnterpriseBusinessCardRsp(jsonObject);
							
							break;
							
						case DorrivelPSSendWIMessageRsp.SEND_WI_MESSAGE_RSP:
							
							result = new DorrivelPSSendWIMessageRsp(jsonObject);
							
							break;
							
						case DorrivelPSSearchEnterpriseRsp.SEARCH_ENTERPRISE_RSP_AID:
							
							result = new DorrivelPSSearchEnterpriseRsp(jsonObject);
							
							break;
							
						// An AID with no class here gives null, the same return as an incomplete
						// frame, so the return value alone cannot tell the two apart.
						default:	
						break;
					}
					if(result != null)
					{
						// Records the frame length rather than len, so in the example above this
						// is 10, not 12.
						result.setDeserializeLen(totalLen);
					}
				}
			}
		}

		return result;
	}
	
	private static boolean isHttp(byte[] data)
	{
		// Matches the ASCII prefix HTTP in the first four bytes; an array shorter than four throws
		// ArrayIndexOutOfBoundsException.
		if('H' == data[0] && 'T' == data[1] && 'T' == data[2] && 'P' == data[3])
			{
				return true;
			}
		return false;
		}
	
	/**
	 * Returns true only for the AIDs listed here; every lookup, hit or miss, is logged.
	 */
	public static boolean isReq( short aid ) {	
		boolean isReq = false;
		// Request AIDs
		switch (aid) {
		case DorrivelPSNavInfoReq.NAV_INFO_REQ:
		case DorrivelPSRegisterReq.REGISTER_REQ_AID:
		case DorrivelPSGetPolicyReq.GET_POLICY_REQ_AID:
		case DorrivelPSIdentifyChallengeReq.IDENTIFY_CHALLENGE_REQ_AID:
		case DorrivelPSFastLoginReq.FAST_LOGIN_REQ:
		case DorrivelPSHeartbeatReq.HEARTBEAT_REQ:
		case DorrivelPSLogoutReq.LOGOUT_REQ:
		case DorrivelPSLoginReq.LOGIN_REQ_AID:
		case DorrivelPSForgetPasswordReq.FORGET_PASSWORD_REQ:
		case DorrivelPSForgetPasswordACKReq.FORGET_PASSWORD_ACK_REQ:
		case DorrivelPSGetUserInforReq.GET_USER_INFO_REQ:
		case DorrivelPSSetUserInforReq.SET_USER_INFOR_REQ:
		case DorrivelPSGetSubscribedEnterpriseListReq.GET_SUBENTERPRISE_LIST_REQ:
		case DorrivelPSModifyUserPswReq.MODIFY_USER_PASSWORD_REQ:
		case DorrivelPSSubscribeReq.SUBSCRIBE_REQ:
		case DorrivelPSGetSubscribeWIMessageReq.GET_SUBSCRIBE_WIMESSAGE_REQ:
		case DorrivelPSGetEnterpriseListReq.GET_ENTERPRISE_LIST_REQ:
		case DorrivelPSGetNoticeReq.GET_NOTICE_REQ:
		case DorrivelPSGetCommentCountReq.GET_COMMENT_COUNT_REQ:
		case DorrivelPSGetCommentReq.GET_COMMENT_REQ:
		case DorrivelPSCommentNewsReq.COMMENT_NEWS_REQ:
		case DorrivelPSAddFavoriteMessageReq.ADD_FAVORITE_MESSAGE_REQ:
		case DorrivelPSGetFavoriteMessageReq.GET_FAVORITE_MESSAGE_REQ:
		case DorrivelPSGradeWIServiceReq.GRADE_WI_SERVICE_REQ:
		case DorrivelPSComplaintWIServiceReq.COMPLAINT_WI_SERVICE_REQ:
		case DorrivelPSCreateWIServiceReq.CREATE_WI_SERVICE_REQ:
		case DorrivelPSAddWIServicePicReq.ADD_WI_SERVICE_PICTURE_REQ:
		case DorrivelPSDeleteWIServicePicReq.DELETE_WI_SERVICE_PICTURE_REQ:
		case DorrivelPSSetWIServiceLogoReq.SET_WI_SERVICE_LOGO_REQ:
		case DorrivelPSGetPictureWallReq.GET_PICTURE_WALL_REQ:
		case DorrivelPSGetMyCommentReq.GET_MY_COMMENT_REQ:
		case DorrivelPSGetEnterpriseOrderRuleReq.GET_ENTERPRISE_ORDER_RULE_REQ:
		case DorrivelPSSearchEnterpriseReq.SEARCH_ENTERPRISE_REQ_AID:
		case DorrivelPSGetEnterpriseBusinessCardReq.GET_ENTERPRISE_BUSINESS_REQ_AID:
		case DorrivelPSGetSubscribedEnterpriseMsgCountReq.GET_SUBSCRIBED_ENTERPRISE_MSG_COUNT_REQ:
		case DorrivelPSGetCatalogListReq.GET_CATALOG_LIST_REQ:
		case DorrivelPSGetMyServiceListReq.GET_MY_SERVICE_LIST_REQ:
		case DorrivelPSGetServiceGroupListReq.GET_SERVICE_GROUP_LIST_REQ:
		case DorrivelPSSendWIMessageReq.SEND_WI_MESSAGE_REQ:
		case DorrivelPSGetServiceGroupContactReq.GET_SERVICE_GROUP_CONTACT_REQ:
			isReq = true;
			break;
			
		default:
		break;
		}
		
		DorrivelDebug.Log(TAG, "isReq aid["+aid+"] result["+isReq+"]");
		
		return isReq;
	}
	
	/**
	 * Lists the HTTP navigation reply's AID, although deserialize recognizes that reply by its
	 * HTTP prefix and never switches on it.
	 */
	public static boolean isRsp( short aid ) {
		boolean isRsp = false;
		// Response AIDs
		switch (aid) {
		case DorrivelPSNavInfoRsp.NAV_INFO_RSP:
		case DorrivelPSRegisterRsp.REGISTER_RSP_AID:
		case DorrivelPSGetPolicyRsp.GET_POLICY_RSP_AID:
		case DorrivelPSIdentifyChallengeRsp.IDENTIFY_CHALLENGE_RSP_AID:
		case DorrivelPSFastLoginRsp.FAST_LOGIN_RSP_AID:
		case DorrivelPSHeartbeatRsp.HEARTBEAT_RSP_AID:
		case DorrivelPSLogoutRsp.LOGOUT_RSP_AID:
		case DorrivelPSLoginRsp.LOGIN_RSP_AID:
		case DorrivelPSForgetPasswordRsp.FORGET_PASSWORD_RSP:
		case DorrivelPSForgetPasswordACKRsp.FORGET_PASSWORD_ACK_RSP:
		case DorrivelPSGetUserInforRsp.GET_USER_INFOR_RSP_AID:
		case DorrivelPSSetUserInforRsp.SET_USER_INFOR_RSP_AID:
		case DorrivelPSGetSubscribedEnterpriseListRsp.GET_SUBENTERPRISE_LIST_RSP_AID:
		case DorrivelPSModifyUserPswRsp.MODIFY_USER_PASSWORD_RSP:
		case DorrivelPSSubscribeRsp.SUBSCRIBE_RSP_AID:
		case DorrivelPSGetSubscribeWIMessageRsp.GET_SUBSCRIBE_WIMESSAGE_RSP:
		case DorrivelPSGetEnterpriseListRsp.GET_ENTERPRISE_LIST_RSP:
		case DorrivelPSGetNoticeRsp.GET_NOTICE_RSP:
		case DorrivelPSGetCommentCountRsp.GET_COMMENT_COUNT_RSP:
		case DorrivelPSGetCommentRsp.GET_COMMENT_RSP:
		case DorrivelPSCommentNewsRsp.COMMENT_NEWS_RSP:
		case DorrivelPSAddFavoriteMessageRsp.ADD_FAVORITE_MESSAGE_RSP:
		case DorrivelPSGetFavoriteMessageRsp.GET_FAVORITE_MESSAGE_RSP:
		case DorrivelPSGradeWIServiceRsp.GRADE_WI_SERVICE_RSP:
		case DorrivelPSComplaintWIServiceRsp.COMPLAINT_WI_SERVICE_RSP:
		case DorrivelPSCreateWIServiceRsp.CREATE_WI_SERVICE_RSP:
		case DorrivelPSAddWIServicePicRsp.ADD_WI_SERVICE_PICTURE_RSP:
		case DorrivelPSDeleteWIServicePicRsp.DELETE_WI_SERVICE_PICTURE_RSP:
		case DorrivelPSSetWIServiceLogoRsp.SET_WI_SERVICE_LOGO_RSP:
		case DorrivelPSGetPictureWallRsp.GET_PICTURE_WALL_RSP:
		case DorrivelPSGetMyCommentRsp.GET_MY_COMMENT_RSP:
		case DorrivelPSSearchEnterpriseRsp.SEARCH_ENTERPRISE_RSP_AID:
		case DorrivelPSGetEnterpriseBusinessCardRsp.GET_ENTERPRISE_BUSINESS_RSP_AID:
		case DorrivelPSGetSubscribedEnterpriseMsgCountRsp.GET_SUBSCRIBED_ENTERPRISE_MSG_COUNT_RSP:
		case DorrivelPSGetCatalogListRsp.GET_CATALOG_LIST_RSP:
		case DorrivelPSGetMyServiceListRsp.GET_MY_SERVICE_LIST_RSP:
		case DorrivelPSGetServiceGroupListRsp.GET_SERVICE_GROUP_LIST_RSP:
		case DorrivelPSSendWIMessageRsp.SEND_WI_MESSAGE_RSP:
		case DorrivelPSGetServiceGroupContactRsp.GET_SERVICE_GROUP_CONTACT_RSP:
		      isRsp = true;
			break;
			
		default:
		break;
		}
		
		DorrivelDebug.Log(TAG, "isRsp aid["+aid+"] result["+isRsp+"]");
		
		return isRsp;
	}
	
	/**
	 * The four indication AIDs fall through to one assignment; deserialize also builds a class for
	 * each of them.
	 */
	public static boolean isInd( short aid ) {
		boolean isInd = false;
		// Indication AIDs
		switch (aid) {
		case DorrivelPSKickOffInd.KICKOFF_IND_AID:
			
		case DorrivelPSNotifySubscribedEnterpriseListInd.NOTIFY_SUBENTERPRISE_LIST_IND_AID:
			
		case DorrivelPSNotifyNoticeInd.NOTIFY_NOTICE_IND:
			
		case DorrivelPSNotifyMessageCommentsInd.NOTIFY_MESSAGE_COMMENTS_IND:
			isInd = true;
			break;
			
		default:
		break;
		}
		
		DorrivelDebug.Log(TAG, "isInd aid["+aid+"] result["+isInd+"]");
		
		return isInd;
	}
	
	/**
	 * The default wait is 30*1000 = 30000; heartbeat requests get 5000 and logout requests 2000,
	 * and every other AID, responses included, gets the default.
	 */
	public static long getWaitRspTime(short aid){
		long waitRspTime = 30*1000L;
		
		switch(aid){
		case DorrivelPSHeartbeatReq.HEARTBEAT_REQ:
			waitRspTime = 5*1000;
			break;
		case DorrivelPSLogoutReq.LOGOUT_REQ:
			waitRspTime = 2*1000;
			break;
		}
		
		DorrivelDebug.Log(TAG, "getWaitRspTime aid["+aid+"] time["+waitRspTime+"]");
		
		return waitRspTime;
	}
}
