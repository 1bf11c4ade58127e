/*
 * Collects, as static nested classes, the value objects that decoded messages hand to callers,
 * along with byte constants for flag, order and client-type fields. The list decoders of
 * DorrivelPSUASBase create many of these objects, one per JSON array element. An element that was
 * not a JSON object therefore arrives holding Java defaults: 0, false and null. Nothing here
 * copies or guards the arrays a holder points to, so every reference sees the same data.
 */
package com.dorrivel.dorrivel.ps;

/**
 * Plain holders filled by the decoders in DorrivelPSUASBase; fields are public with no checks.
 */
public class DorrivelPSStruct {
	
	/**
	 * PId here is the same value sent in DorrivelPSSetWIServiceLogoReq and returned in
	 * UploadImageResult.
	 */
	public static class WIPictureItem{
		public String mUrl;
		public int mPId;
	};

	public static class EnterpriseTag{
		public int mId;
		public String mText;
	}
	
	public static class WIEnterprise{
		/**
		 * In objects from decodeEnterpriseList, string fields are empty rather than null, while
		 * mTagList and mImages stay null when their key is absent.
		 */
		public int mEnterpriseId;
		public String mLogoUrl;
		public String mHomePage;
		public String mName;
		public byte mSubscribedFlag;
		public EnterpriseTag[] mTagList;
		public int mListenerCount;
		/**
		 * This field is filled from the JSON key CatelogId, narrowed to short.
		 */
		public short mCatalogId;
		public boolean mVerified;
		public int mOrderId;
		public String mERName;
		public WIPictureItem[] mImages;
		public float mRate;
		public boolean mIsClosed;
		public byte mNState;
		/**
		 * The field is false both when the key is absent and when its value is false.
		 */
		public boolean mIsSuperAdmin;
	};
	
	public static class WINewsComment{
		public int mCommentId;
		public String mCommentContent;
		public int mReplyCommentId;
		public byte mState;
		public int mCommentVersion;
		public boolean mIsAnonymous;
		public String mNickname;
		public int mCommentTime;
		public String mReplyNickname;
		public String mReplyContent;
		public boolean mReplyIsAnonymous;
		public int mMId;
		public int mEId;
	}
	
	public static class WIEUnReadMsgCountItem{
		public int mEId;
		public int mMsgCount;
	}
	
	public static class WICatalogItem{
		public int mCId;
		public String mName;
		public String mPic;
		public int mOrderId;
		public int mServiceCount;
	}
	
	public static class WIContactGroup{
		public int mCId;
		public String mName;
		public int mCount;
		public boolean mIsDefault;
		public int mPermission;
	}
	
	public static class WIContact{
		/**
		 * A long, so mobile numbers with more digits than an int can hold still fit.
		 */
		public long mMobileNO;
		public String mNoteName;
		public int mUserId;
		public int mRefId;
	}
	
	public static class WIUserCatalogRelation{
		public int mUId;
		public int mCId;
	}
	
	public static class EnterpriseOrderVersion{
		public int mEnterpriseId;
		public int mOrderId;
		public int mVersion;
	}
	
	/**
	 * decodeEnterpriseList only creates plain WIEnterprise objects, so it never sets the extra
	 * fields here.
	 */
	public static class EnterpriseBusinessCard extends WIEnterprise{
		public int mMessageCount;
		public String mTel;
		public String mAddress;
		public String mDesc;
	}
	
	public static class WIFavoriteNewsMessage{
		public int mMessageId;
		public int mEnterpriseId;
		public int mPublishTime;
		public String mMessageContent;
		public boolean mIsDelete;
		public int mCommentCount;
		public int mCollectCount;
		public String mPicture;
		public String mVedioUrl;
		public String mVedioPreview;
		public int mStartTime;
		public int mEndTime;
		public boolean mCanExpire;
	}
	
	public static final byte ENTERPRISE_SUBSCRIBED_FLAG_UNFOLLOW = 0;
	public static final byte ENTERPRISE_SUBSCRIBED_FLAG_FOLLOW = 1;
	public static final byte ENTERPRISE_SUBSCRIBED_FLAG_VERIFY = 2;
	public static final byte ENTERPRISE_SUBSCRIBED_FLAG_INVITE = 3;
	/**
	 * The comment-order values 1, 2, 4 and 16 are distinct single bits; the enterprise-get values
	 * below also use 16 but start at 0.
	 */
	public static final byte COMMENT_ORDER_TYPE_CURRENT = 1;
	public static final byte COMMENT_ORDER_TYPE_UP = 2;
	public static final byte COMMENT_ORDER_TYPE_DOWN = 4;
	public static final byte COMMENT_ORDER_TYPE_LATEST = 16;
	public static final byte ENTERPRISE_GET_TYPE_CURRENT = 0;
	public static final byte ENTERPRISE_GET_TYPE_UP = 1;
	public static final byte ENTERPRISE_GET_TYPE_DOWN = 2;
	public static final byte ENTERPRISE_GET_TYPE_LATEST = 16;
	public static final byte CLIENT_INFO_CLIENT_TYPE_IPHONE = 0;
	public static final byte CLIENT_INFO_CLIENT_TYPE_ANDROID = 1;
	public static final byte CLIENT_INFO_CLIENT_TYPE_SYMBIAN = 2;
	/**
	 * This is -1 in a byte, which reads as 255 if treated as unsigned.
	 */
	public static final byte CLIENT_INFO_CLIENT_TYPE_UNKNOWN = -1;
	
	public static class ClientInfo{
		public byte mClientType;
		public String mPlatform;
		public String mVersion;
	};
	
	public static class UploadImageResult{
		public String mUrl;
		public byte mErrorId;
		public int mPId;
	}

}
