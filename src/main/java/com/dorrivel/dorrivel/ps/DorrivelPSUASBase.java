/*
 * Base for incoming messages: the constructor records the AID and at once calls the subclass's
 * deserialize on the received bytes. The helpers here turn those bytes into a JSON object, and
 * turn JSON arrays stored under a key into DorrivelPSStruct value objects. Every list decoder
 * follows one pattern: an absent or null key yields null; otherwise it returns an array as long as
 * the JSON array, each slot filled from the element at that index. A missing required field throws
 * JSONException, which ends the whole decode and passes to the caller; getJsonString maps absent
 * or null text to an empty string.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.ps.DorrivelPSStruct.EnterpriseTag;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct.WICatalogItem;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct.WIContact;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct.WIContactGroup;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct.WIEUnReadMsgCountItem;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct.WIEnterprise;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct.WINewsComment;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct.WIPictureItem;
import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DorrivelPSUASBase extends DorrivelPSMsgBase {

	private static final String TAG = "DorrivelPSUASBase";
	
	/**
	 * This is called from the constructor, so it runs before any field initializer of the
	 * subclass. Subclass fields set here must have no initializer, or that initializer would
	 * overwrite the decoded value.
	 */
	protected abstract int deserialize(byte[] buf);
	
	/**
	 * This stays 0 unless setDeserializeLen is called; the constructor does not store what
	 * deserialize returns.
	 */
	private int mDeserializeLen = 0;
	
	public DorrivelPSUASBase(short aId, byte[] buf) {
		// The AID is set first so that deserialize can replace it with the Aid carried in the
		// reply.
		super(aId);
		deserialize(buf);
	}
	
	public int getDeserializeLen() {
		return mDeserializeLen;
	}

	public void setDeserializeLen(int deserializeLen) {
		mDeserializeLen = deserializeLen;
	}

	/**
	 * Returns null when the bytes are not a JSON object; most callers dereference the result
	 * without a check.
	 */
	public JSONObject decodeByte(byte[] buf) {
		JSONObject jsonObj = null;
		try {
			// The bytes are decoded with the platform default charset, and the log line below runs
			// only after parsing succeeds.
			String jsonStr = new String(buf);
			jsonObj = new JSONObject(jsonStr);
			DorrivelDebug.Log(TAG,"decodeByte jsonStr{"+jsonStr+"}");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG,"decodeByte error");
		}
		return jsonObj;
	}
	
	protected WIEnterprise[] decodeEnterpriseList(JSONObject jsonObj)
			throws JSONException {
		// Convenience form that reads the list stored under the key EnterpriseList.
		return decodeEnterpriseList(jsonObj, "EnterpriseList");
	}
	
	protected WIEnterprise[] decodeEnterpriseList(JSONObject jsonObj,String key)
			throws JSONException {
		WIEnterprise[] enterpriseList = null;
		// isNull is true both for a missing key and for JSON null; either one gives a null result
		// rather than an empty array.
		if (!jsonObj.isNull(key)) {
			String strEnterpriseList = jsonObj.getString(key);
			// The value is read as text and parsed again as a JSONArray; text that is not an array
			// throws.
			JSONArray jsonArray = new JSONArray(strEnterpriseList);
			int len = jsonArray.length();
			WIEnterprise enterprise;
			JSONObject enterpriseJSONObj;
			enterpriseList = new WIEnterprise[len];
			for (int i = 0; i < len; i++) {
				// Every slot gets an object before its element is checked, so the result never
				// holds null. An element that is not a JSON object leaves its slot with 0, false
				// and null fields.
				enterpriseList[i] = new WIEnterprise();
				enterpriseJSONObj = jsonArray.optJSONObject(i);
				if (enterpriseJSONObj != null) {
					enterprise = enterpriseList[i];

					// Required keys: a missing EnterpriseId, SubscribedFlag, ListenerCount,
					// CatelogId, Verified, OrderId, Rate, IsClosed or NState throws and aborts the
					// whole list.
					enterprise.mEnterpriseId = enterpriseJSONObj
							.getInt("EnterpriseId");
					enterprise.mLogoUrl = getJsonString(enterpriseJSONObj,
							"LogoUrl");
					enterprise.mHomePage = getJsonString(enterpriseJSONObj,
							"HomePage");
					enterprise.mName = getJsonString(enterpriseJSONObj, "Name");
					enterprise.mSubscribedFlag = (byte) enterpriseJSONObj
							.getInt("SubscribedFlag");
					// Without TagList, mTagList stays null; an empty array gives a zero-length
					// array.
					if (!enterpriseJSONObj.isNull("TagList")) {
						String strTagList = enterpriseJSONObj
								.getString("TagList");
						JSONArray jsonTagArray = new JSONArray(strTagList);
						int tagLen = jsonTagArray.length();
						EnterpriseTag enterpriseTag;
						JSONObject tagJSONObj;
						enterprise.mTagList = new EnterpriseTag[tagLen];
						for (int j = 0; j < tagLen; j++) {
							enterprise.mTagList[j] = new EnterpriseTag();
							tagJSONObj = jsonTagArray.optJSONObject(j);
							if (tagJSONObj != null) {
								enterpriseTag = enterprise.mTagList[j];
								enterpriseTag.mId = tagJSONObj.getInt("Id");
								enterpriseTag.mText = getJsonString(
										tagJSONObj, "Text");
							}
						}
					}
					enterprise.mListenerCount = enterpriseJSONObj
							.getInt("ListenerCount");
					// The key is spelled CatelogId; narrowing to short keeps the low 16 bits, so
					// 70000 becomes 4464.
					enterprise.mCatalogId = (short) enterpriseJSONObj
							.getInt("CatelogId");
					enterprise.mVerified = enterpriseJSONObj
							.getBoolean("Verified");
					enterprise.mOrderId = enterpriseJSONObj.getInt("OrderId");
					enterprise.mERName = getJsonString(enterpriseJSONObj,
							"ERName");
					// This is null when the enterprise has no Images key or the value is null.
					enterprise.mImages = decodeWIPictureItems(enterpriseJSONObj,
							"Images");
					// The value is read as a double and narrowed to float, so precision beyond
					// about seven digits is lost.
					enterprise.mRate = (float) enterpriseJSONObj
							.getDouble("Rate");
					enterprise.mIsClosed = enterpriseJSONObj
							.getBoolean("IsClosed");
					enterprise.mNState = (byte) enterpriseJSONObj
							.getInt("NState");
					//可能没有这个字段
					if(enterpriseJSONObj.has("IsSuperAdmin")){
						enterprise.mIsSuperAdmin = enterpriseJSONObj
								.getBoolean("IsSuperAdmin");
					}
					// This logs every decoded enterprise, including those where the key was absent
					// and the flag stayed false.
					DorrivelDebug.Log(TAG,"decodeEnterpriseList mIsSuperAdmin["+enterprise.mIsSuperAdmin+"]");
					
				}
			}
		}
		return enterpriseList;
	}
	
	protected WINewsComment[] decodeComments(JSONObject jsonObj)
			throws JSONException {
		WINewsComment[] comments = null;
		// Same null-versus-array rule as decodeEnterpriseList, under the fixed key Comments.
		if (!jsonObj.isNull("Comments")) {
			String strComments = jsonObj.getString("Comments");
			JSONArray jsonArray = new JSONArray(strComments);
			int len = jsonArray.length();
			WINewsComment comment;
			JSONObject commentJSONObj;
			comments = new WINewsComment[len];
			for (int i = 0; i < len; i++) {
				comments[i] = new WINewsComment();
				commentJSONObj = jsonArray.optJSONObject(i);
				if (commentJSONObj != null) {
					comment = comments[i];

					// Apart from the text fields, every key is required; one missing int or
					// boolean key throws and discards the whole list.
					comment.mCommentId = commentJSONObj.getInt("CommentId");
					comment.mCommentContent = getJsonString(commentJSONObj,
							"CommentContent");
					comment.mReplyCommentId = commentJSONObj
							.getInt("ReplyCommentId");
					// (byte) keeps the low 8 bits, so a State of 130 reads as -126.
					comment.mState = (byte) commentJSONObj.getInt("State");
					comment.mCommentVersion = commentJSONObj
							.getInt("CommentVersion");
					comment.mIsAnonymous = commentJSONObj
							.getBoolean("IsAnonymous");
					comment.mNickname = getJsonString(commentJSONObj,
							"Nickname");
					comment.mCommentTime = commentJSONObj
							.getInt("CommentTime");
					comment.mReplyNickname = getJsonString(commentJSONObj,
							"ReplyNickname");
					comment.mReplyContent = getJsonString(commentJSONObj,
							"ReplyContent");
					comment.mReplyIsAnonymous = commentJSONObj
							.getBoolean("ReplyIsAnonymous");
					comment.mMId = commentJSONObj.getInt("MId");
					comment.mEId = commentJSONObj.getInt("EId");
				}
			}
		}
		return comments;
	}
	
	protected WIEUnReadMsgCountItem[] decodeWIEUnReadMsgCountItems(JSONObject jsonObj)
			throws JSONException {
		WIEUnReadMsgCountItem[] unreadMsgCountItems = null;
		// This reads the fixed key Results, the same key decodeWICatalogItems uses, so the caller
		// picks the decoder that fits the message.
		if (!jsonObj.isNull("Results")) {
			String strWIEUnreadMsgCountItems = jsonObj.getString("Results");
			JSONArray jsonArray = new JSONArray(strWIEUnreadMsgCountItems);
			int len = jsonArray.length();
			WIEUnReadMsgCountItem unreadMsgCountItem;
			JSONObject unreadMsgCountItemJSONObj;
			unreadMsgCountItems = new WIEUnReadMsgCountItem[len];
			for (int i = 0; i < len; i++) {
				unreadMsgCountItems[i] = new WIEUnReadMsgCountItem();
				unreadMsgCountItemJSONObj = jsonArray.optJSONObject(i);
				if (unreadMsgCountItemJSONObj != null) {
					unreadMsgCountItem = unreadMsgCountItems[i];

					// Both EId and MsgCount are required; if either is missing, this throws.
					unreadMsgCountItem.mEId = unreadMsgCountItemJSONObj.getInt("EId");
					unreadMsgCountItem.mMsgCount = unreadMsgCountItemJSONObj.getInt("MsgCount");
					
				}
			}
		}
		return unreadMsgCountItems;
	}
	
	protected WICatalogItem[] decodeWICatalogItems(JSONObject jsonObj)
			throws JSONException {
		WICatalogItem[] catalogItems = null;
		if (!jsonObj.isNull("Results")) {
			String strCatalogItems = jsonObj.getString("Results");
			JSONArray jsonArray = new JSONArray(strCatalogItems);
			int len = jsonArray.length();
			WICatalogItem catalogItem;
			JSONObject catalogItemJSONObj;
			catalogItems = new WICatalogItem[len];
			for (int i = 0; i < len; i++) {
				catalogItems[i] = new WICatalogItem();
				catalogItemJSONObj = jsonArray.optJSONObject(i);
				if (catalogItemJSONObj != null) {
					catalogItem = catalogItems[i];

					// CId, OrderId and ServiceCount are required; Name and Pic fall back to empty
					// strings.
					catalogItem.mCId = catalogItemJSONObj.getInt("CId");
					catalogItem.mName = getJsonString(catalogItemJSONObj, "Name"); 
					catalogItem.mPic = getJsonString(catalogItemJSONObj, "Pic");
					catalogItem.mOrderId = catalogItemJSONObj.getInt("OrderId");
					catalogItem.mServiceCount = catalogItemJSONObj.getInt("ServiceCount");
				}
			}
		}
		return catalogItems;
	}
	
	protected WIContactGroup[] decodeWIContactGroups(JSONObject jsonObj,String key)
			throws JSONException {
		WIContactGroup[] contactGroups = null;
		// The key comes from the caller, so this one decoder can read group arrays stored under
		// different names.
		if (!jsonObj.isNull(key)) {
			String strContactGroups = jsonObj.getString(key);
			JSONArray jsonArray = new JSONArray(strContactGroups);
			int len = jsonArray.length();
			WIContactGroup contactGroup;
			JSONObject contactGroupJSONObj;
			contactGroups = new WIContactGroup[len];
			for (int i = 0; i < len; i++) {
				contactGroups[i] = new WIContactGroup();
				contactGroupJSONObj = jsonArray.optJSONObject(i);
				if (contactGroupJSONObj != null) {
					contactGroup = contactGroups[i];
					contactGroup.mCId = contactGroupJSONObj.getInt("CId");
					contactGroup.mName = getJsonString(contactGroupJSONObj, "Name");
					contactGroup.mCount = contactGroupJSONObj.getInt("Count");
					contactGroup.mIsDefault = contactGroupJSONObj.getBoolean("IsDefault");
					// Optional: without Permission, the field stays 0.
					if(contactGroupJSONObj.has("Permission"))
						contactGroup.mPermission = contactGroupJSONObj.getInt("Permission");
				}
			}
		}
		return contactGroups;
	}
	
	protected WIContact[]decodeWIContacts(JSONObject jsonObj,String key)
			throws JSONException {
		WIContact[] contacts = null;
		if (!jsonObj.isNull(key)) {
			String strContacts = jsonObj.getString(key);
			JSONArray jsonArray = new JSONArray(strContacts);
			int len = jsonArray.length();
			WIContact contact;
			JSONObject contactJSONObj;
			contacts = new WIContact[len];
			for (int i = 0; i < len; i++) {
				contacts[i] = new WIContact();
				contactJSONObj = jsonArray.optJSONObject(i);
				if (contactJSONObj != null) {
					contact = contacts[i];
					// Read with getLong, so numbers beyond the int range, such as 10000000000,
					// keep all their digits.
					contact.mMobileNO = contactJSONObj.getLong("MobileNO");
					contact.mNoteName = getJsonString(contactJSONObj, "NoteName");
					contact.mUserId = contactJSONObj.getInt("UserId");
					contact.mRefId = contactJSONObj.getInt("RefId");
				}
			}
		}
		return contacts;
	}
	
	protected WIPictureItem[] decodeWIPictureItems(JSONObject jsonObj,String key)
			throws JSONException {
		WIPictureItem[] pictureItems = null;
		// An absent or null key gives null; decodeEnterpriseList stores that null in mImages as it
		// is.
		if (!jsonObj.isNull(key)) {
			String strPictureItems = jsonObj.getString(key);
			JSONArray jsonArray = new JSONArray(strPictureItems);
			int len = jsonArray.length();
			WIPictureItem pictureItem;
			JSONObject pictureItemJSONObj;
			pictureItems = new WIPictureItem[len];
			for (int i = 0; i < len; i++) {
				pictureItems[i] = new WIPictureItem();
				pictureItemJSONObj = jsonArray.optJSONObject(i);
				if (pictureItemJSONObj != null) {
					pictureItem = pictureItems[i];
					pictureItem.mUrl = getJsonString(pictureItemJSONObj,"Url");
					// PId is required; Url falls back to an empty string.
					pictureItem.mPId = pictureItemJSONObj.getInt("PId");
				}
			}
		}
		return pictureItems;
	}
	
	public String getJsonString(JSONObject jsonObject,String name) throws JSONException{
		// An absent key and JSON null both give an empty string, so text fields of decoded
		// elements are never null. Slots skipped as non-objects still hold null.
		if(jsonObject.isNull(name))
			return "";
		return jsonObject.getString(name);
	}
	
}
