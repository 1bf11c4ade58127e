package com.dorrivel.dorrivel.net;

/**
 * A gateway address: IP text and port.
 */
public class DorrivelIPAddress {

	private final String mIP;
	private final int mPort;

	public DorrivelIPAddress(String ip, int port) {
		mIP = ip;
		mPort = port;
	}

	// 返回IP地址
	public String getIP() {
		return mIP;
	}

	// 返回端口号
	public int getPort() {
		return mPort;
	}
}
