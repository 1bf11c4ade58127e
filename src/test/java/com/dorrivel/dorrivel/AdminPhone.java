package com.dorrivel.dorrivel;

import com.dorrivel.dorrivel.ps.DorrivelPS;
import com.dorrivel.dorrivel.ps.DorrivelPSAddFavoriteMessageReq;
import com.dorrivel.dorrivel.ps.DorrivelPSAddFavoriteMessageRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSCommentNewsReq;
import com.dorrivel.dorrivel.ps.DorrivelPSCommentNewsRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSGetServiceGroupListReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetServiceGroupListRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSGetSubscribeWIMessageReq;
import com.dorrivel.dorrivel.ps.DorrivelPSGetSubscribeWIMessageRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSLoginReq;
import com.dorrivel.dorrivel.ps.DorrivelPSLoginRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSSendWIMessageReq;
import com.dorrivel.dorrivel.ps.DorrivelPSSendWIMessageRsp;
import com.dorrivel.dorrivel.ps.DorrivelPSStruct;
import com.dorrivel.dorrivel.ps.DorrivelPSUACBase;
import com.dorrivel.dorrivel.ps.DorrivelPSUASBase;
import com.dorrivel.dorrivel.ps.DorrivelPSUploadImage;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Another phone with the app, logged in as a service admin: it publishes messages (4190, with a
 * picture uploaded as the app uploads one), comments (470) and favourites (480) through the app's
 * own requests, straight to the stand-in. The stand-in has no public call that adds a message.
 */
final class AdminPhone {

	private final Socket mSocket;
	private final DataInputStream mIn;
	private final byte[] mToken;
	/** The second in which the last message was published. */
	private static long sLastSecond;

	AdminPhone(String account, String psw) throws Exception {
		mSocket = new Socket("127.0.0.1", DorrivelHost.backend().gatewayPort());
		mSocket.setSoTimeout(10000);
		mIn = new DataInputStream(mSocket.getInputStream());
		DorrivelPSLoginRsp login = (DorrivelPSLoginRsp) call(new DorrivelPSLoginReq(account, psw), DorrivelPSLoginRsp.LOGIN_RSP_AID);
		if (login.getErrorId() != 0) {
			throw new AssertionError("admin login " + login.getErrorId());
		}
		mToken = login.getLogonToken();
	}

	/** Uploads a picture for a message (type DorrivelPSUploadImage.PICTURE_TYPE_*); returns its url. */
	String upload(byte[] data, byte type, int serviceId) throws Exception {
		return DorrivelPSUploadImage.uploadImage(DorrivelHost.backend().uploadUrl(), type,
				DorrivelPSUploadImage.USED_TYPE_WI_MESSAGE, mToken, data, serviceId, 0).mUrl;
	}

	/** Publishes to every group of the service, in-app only; returns the new message's id. */
	int publish(int serviceId, String content, String picUrl) throws Exception {
		// The app orders messages by their release time, in seconds: each one gets a second of its own.
		while (System.currentTimeMillis() / 1000L == sLastSecond) {
			Thread.sleep(20);
		}
		DorrivelPSGetServiceGroupListRsp groups = (DorrivelPSGetServiceGroupListRsp) call(
				new DorrivelPSGetServiceGroupListReq(serviceId), DorrivelPSGetServiceGroupListRsp.GET_SERVICE_GROUP_LIST_RSP);
		ArrayList<Integer> cids = new ArrayList<Integer>();
		for (DorrivelPSStruct.WIContactGroup g : groups.getResults()) {
			cids.add(g.mCId);
		}
		if (((DorrivelPSSendWIMessageRsp) call(new DorrivelPSSendWIMessageReq(content, null, picUrl, serviceId,
				cids, null, null, (byte) 0), DorrivelPSSendWIMessageRsp.SEND_WI_MESSAGE_RSP)).getErrorId() != 0) {
			throw new AssertionError("publish refused");
		}
		sLastSecond = System.currentTimeMillis() / 1000L;
		DorrivelPSGetSubscribeWIMessageReq newest = new DorrivelPSGetSubscribeWIMessageReq();
		newest.setRequestConfigDetails(serviceId, 0, 0x90);
		return ((DorrivelPSGetSubscribeWIMessageRsp) call(newest, DorrivelPSGetSubscribeWIMessageRsp.GET_SUBSCRIBE_WIMESSAGE_RSP)).getSubscribeWIMessageContentValues()[0]
				.getAsInteger("MessageId");
	}

	void comment(int serviceId, int messageId, String text) throws Exception {
		call(new DorrivelPSCommentNewsReq(serviceId, messageId, -1, text, false), DorrivelPSCommentNewsRsp.COMMENT_NEWS_RSP);
	}

	void favourite(int serviceId, int messageId) throws Exception {
		call(new DorrivelPSAddFavoriteMessageReq(serviceId, messageId, true), DorrivelPSAddFavoriteMessageRsp.ADD_FAVORITE_MESSAGE_RSP);
	}

	void close() throws IOException {
		mSocket.close();
	}

	/** Sends the request and returns the reply of that AID, passing over pushes. */
	private DorrivelPSUASBase call(DorrivelPSUACBase req, int rspAid) throws IOException {
		mSocket.getOutputStream().write(DorrivelPS.serialize(req));
		while (true) {
			int len = mIn.readInt();
			byte[] frame = new byte[len];
			ByteBuffer.wrap(frame).putInt(len);
			mIn.readFully(frame, 4, len - 4);
			if (((frame[4] & 0xff) << 8 | (frame[5] & 0xff)) == rspAid) {
				return DorrivelPS.deserialize(frame, len);
			}
		}
	}
}
