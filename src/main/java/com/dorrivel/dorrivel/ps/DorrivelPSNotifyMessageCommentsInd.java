/*
 * Decodes the server's message-comments indication from its JSON body. It stores the enterprise
 * id, message id, comment version and the comment array, and also overwrites the inherited Aid and
 * Tid with the values the server sent.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

import org.json.JSONException;
import org.json.JSONObject;

public class DorrivelPSNotifyMessageCommentsInd extends DorrivelPSUASBase {

	private int mEnterpriseId;
	private int mMessageId;
	private int mCommentVersionInfo;
	private DorrivelPSStruct.WINewsComment[] mComments;
	private static final String TAG = "DorrivelPSNotifyMessageCommentsInd";
	public static final short NOTIFY_MESSAGE_COMMENTS_IND = 0x01CC;

	public DorrivelPSNotifyMessageCommentsInd(byte[] data) {
		super(NOTIFY_MESSAGE_COMMENTS_IND, data);
	}

	@Override
	protected int deserialize(byte[] data) {
		JSONObject jsonObj = decodeByte(data);
		DorrivelDebug.Log(TAG, "deserialize jsonObj{"+jsonObj.toString()+"}");
		// Keys are read in order, so a missing or non-integer key stops at that point. Fields read
		// before it keep their new values, later ones keep their defaults, and the error is only
		// logged.
		try {
			mEnterpriseId = jsonObj.getInt("EnterpriseId");
			mMessageId = jsonObj.getInt("MessageId");
			mCommentVersionInfo = jsonObj.getInt("CommentVersionInfo");
			mComments = decodeComments(jsonObj);
			// Aid and Tid are narrowed to short, so values above 32767 wrap.
			mAId = (short) jsonObj.getInt("Aid");
			mTId = (short) jsonObj.getInt("Tid");
		} catch (JSONException e) {
			DorrivelDebug.Log(TAG, "deserialize error");
			e.printStackTrace();
		}
		// The full length is reported as consumed even when parsing failed.
		return data.length;
	}

	public int getEnterpriseId() {
		return mEnterpriseId;
	}

	public int getMessageId() {
		return mMessageId;
	}

	public int getCommentVersionInfo() {
		return mCommentVersionInfo;
	}

	public DorrivelPSStruct.WINewsComment[] getComments() {
		return mComments;
	}
}
