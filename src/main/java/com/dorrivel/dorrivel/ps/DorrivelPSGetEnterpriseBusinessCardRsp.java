/*
 * Decodes the business-card reply into one EnterpriseBusinessCard. deserialize reads the error
 * code, fills the card field by field from flat JSON keys, parses the optional tag list, pictures
 * and rate, and finally records the echoed Aid and Tid. The getters hand back the error code and
 * the card object itself.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.ps.DorrivelPSStruct.EnterpriseBusinessCard;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct.EnterpriseTag;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSGetEnterpriseBusinessCardRsp extends DorrivelPSUASBase {

	public static final short GET_ENTERPRISE_BUSINESS_RSP_AID = 0x1023;
	private static final String TAG = "DorrivelPSGetEnterpriseBusinessCardRsp";
	
	private byte mErrorId;
	private EnterpriseBusinessCard mEnterpriseBusinessCard;
	
	/**
	 * 更新企业名片响应
	 * 反序列化json格式:
	 * "{"+"ErrorId:"+ 0+ ","+"EnterpriseId:" + EnterpriseId + "," 
	 * +"LogoUrl:"+ LogoUrl +"," +"HomePage:" + HomePage + "," +
	 *  "Name:"+ Name + ","+ "SubscribedFlag:"+ SubscribedFlag + ","+ 
	 *  "TagList:" + TagList + ","+ "ListenerCount:"+ ListenerCount 
	 * + ","+ "CatelogId:"+ CatelogId + ","+ "Verified:"+ Verified + ","+ 
	 * "OrderId:"+ OrderId + ","+ "ERName:"+ ERName + ","+ 
	 * "Tel:"+ Tel + ","+ "Address:"+ Address + ","+ "Desc:"+ Desc 
	 * + ","+ "MessageCount:"+ MessageCount + ","+ "Rate:"+ Rate 
	 * + ","+ "Images:"+ Images + ","+ "Aid:"+ Aid + ","+ "Tid:"+ Tid +","+"}";
	 */
	public DorrivelPSGetEnterpriseBusinessCardRsp(byte[] message) {
		super(GET_ENTERPRISE_BUSINESS_RSP_AID, message);
	}

	@Override
	protected int deserialize(byte[] message) {
		JSONObject jsonObj = decodeByte(message);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{"+jsonObj.toString()+"}");
		try {
			mErrorId = (byte)jsonObj.getInt("ErrorId");
			// The card is assigned before its fields are read, so if a later key is missing and a
			// JSONException is thrown, getEnterpriseBusinessCard still returns this partly filled
			// card, with unread fields at their initial values.
			mEnterpriseBusinessCard = new EnterpriseBusinessCard();
			mEnterpriseBusinessCard.mEnterpriseId = jsonObj.getInt("EnterpriseId");
			mEnterpriseBusinessCard.mLogoUrl = getJsonString(jsonObj, "LogoUrl");
			mEnterpriseBusinessCard.mHomePage = getJsonString(jsonObj, "HomePage");
			mEnterpriseBusinessCard.mName = getJsonString(jsonObj, "Name");
			mEnterpriseBusinessCard.mSubscribedFlag = (byte)jsonObj.getInt("SubscribedFlag");
			// TagList is optional: when it is absent or JSON null, mTagList is not assigned;
			// otherwise the value is read as text and parsed again as a JSONArray.
			if(!jsonObj.isNull("TagList")) {
				String strTagList  = jsonObj.getString("TagList");
				JSONArray jsonTagArray = new JSONArray(strTagList);
				int tagLen = jsonTagArray.length();
				mEnterpriseBusinessCard.mTagList = new EnterpriseTag[tagLen];
				for(int j = 0;j < tagLen;j++) {		
					mEnterpriseBusinessCard.mTagList[j] = new EnterpriseTag();
					JSONObject tagJSONObj = jsonTagArray.optJSONObject(j);
					// Entries that are not JSON objects still get an empty EnterpriseTag, so
					// mTagList holds one element per array slot.
					if(tagJSONObj != null) {
						mEnterpriseBusinessCard.mTagList[j].mId = tagJSONObj.getInt("Id");
						mEnterpriseBusinessCard.mTagList[j].mText = getJsonString(tagJSONObj, "Text");
					}
				}
			}
        	mEnterpriseBusinessCard.mListenerCount = jsonObj.getInt("ListenerCount");       
			// The JSON key is spelled CatelogId, and the value is narrowed to a short.
			mEnterpriseBusinessCard.mCatalogId = (short) jsonObj.getInt("CatelogId");
			mEnterpriseBusinessCard.mVerified = jsonObj.getBoolean("Verified");
			mEnterpriseBusinessCard.mOrderId = jsonObj.getInt("OrderId");
			mEnterpriseBusinessCard.mERName = getJsonString(jsonObj, "ERName");
			mEnterpriseBusinessCard.mTel = getJsonString(jsonObj, "Tel");
			mEnterpriseBusinessCard.mAddress = getJsonString(jsonObj, "Address");
			mEnterpriseBusinessCard.mDesc = getJsonString(jsonObj, "Desc");
			mEnterpriseBusinessCard.mMessageCount = jsonObj.getInt("MessageCount");
			if(!jsonObj.isNull("Images")) {
				mEnterpriseBusinessCard.mImages = decodeWIPictureItems(jsonObj, "Images");
			}			
			// Rate, like Images above, is optional; a missing Rate leaves mRate as it was, and a
			// present one is narrowed from double to float.
			if(!jsonObj.isNull("Rate")) {
				mEnterpriseBusinessCard.mRate = (float)jsonObj.getDouble("Rate");
			}			
			mAId = (short) jsonObj.getInt("Aid");
            mTId = (short) jsonObj.getInt("Tid");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		// The full buffer length is returned even when parsing stopped early.
		return message.length;
	}
	
	public byte getErrorId() {
		return mErrorId;
	}
	
	public EnterpriseBusinessCard getEnterpriseBusinessCard() {
		return mEnterpriseBusinessCard;
	}

}
