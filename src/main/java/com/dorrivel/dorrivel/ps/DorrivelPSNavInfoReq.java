/*
 * Builds the navigation-info request as raw HTTP/1.1 text rather than a JSON message. The
 * constructor only stores its arguments, and serialize turns them into a POST header followed by a
 * single client element that carries the config version, type, version and platform as attributes.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.util.DorrivelDebug;

public class DorrivelPSNavInfoReq extends DorrivelPSUACBase {

	public static final short NAV_INFO_REQ = 98;
	private static final String TAG = "DorrivelPSNavInfoReq";
	String mIp = null;
	String mPostFile = null;
	String mUserAgent = null;
	String mConfigVersion = null;
	String mType = null;
	Short mVersion = 0;
	byte mPlatform = 0;
	
	public DorrivelPSNavInfoReq(String ip,String postfile,String useragent,String configversion,String type,short version,byte platform) {
		super(NAV_INFO_REQ);
		mIp = ip;
		mPostFile = postfile;
		mUserAgent = useragent;
		mConfigVersion = configversion;
		mType = type;
		mVersion = version;
		mPlatform = platform;
	}

	@Override
	protected byte[] serialize() {
		// Stays null, so the method returns null, unless the user agent, config version and type
		// are all set; the IP and post file are not checked.
		StringBuffer strBuf = null;
		if(mUserAgent != null && mConfigVersion != null && mType != null){
			strBuf = new StringBuffer();
			strBuf.append("<client " + "config-version=\"" + mConfigVersion + "\" "
					+ "type=\"" + mType + "\" " + "version=\"" +mVersion + "\" " 
					+"platform=\"" + mPlatform + "\">\r\n\r\n");
			// The length is taken before the header is inserted, so Content-Length covers only the
			// client element and its trailing blank line.
			int contentLen = strBuf.length();
			strBuf.insert(0,"POST " + mPostFile + " " +"HTTP/1.1\r\n"+ "Host: " + mIp
					+ "\r\n" + "User-Agent: " + mUserAgent + "\r\n" +
					"Content-Length: " + contentLen +"\r\n\r\n");
			DorrivelDebug.Log(TAG, "serialize strBuf[" + strBuf + "]");
		}		
		// getBytes uses the platform default charset.
		return (strBuf != null) ? strBuf.toString().getBytes() : null;
	}

}
