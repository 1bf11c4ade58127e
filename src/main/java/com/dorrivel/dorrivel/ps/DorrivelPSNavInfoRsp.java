/*
 * Parses the text reply to the navigation-info request. deserialize first reads the HTTP status
 * line and extracts the config version, gateway list and picture-server list only when the status
 * is 200. Each value comes from the first case-insensitive attribute match in the whole text.
 * Until a 200 reply is parsed, every getter returns null and getResult returns false.
 */
package com.dorrivel.dorrivel.ps;

import com.dorrivel.dorrivel.net.DorrivelIPAddress;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DorrivelPSNavInfoRsp extends DorrivelPSUASBase {
	public static final short NAV_INFO_RSP = 99;
	private String mConfigVersion;
	private ArrayList<DorrivelIPAddress> mGateways;
	private ArrayList<String> mPicServer;
	private boolean mResult;

	public DorrivelPSNavInfoRsp(byte[] data) {
		super(NAV_INFO_RSP, data);
	}

	@Override
	protected int deserialize(byte[] data) {

		// The bytes are decoded with the platform default charset.
		String str = new String(data);
		// Any other status leaves every field at its default and mResult false, yet the whole
		// buffer is still reported as consumed.
		if (200 == findHttpResult(str)) {
			mConfigVersion = findConfigVersion(str);
			mGateways = findGateways(str);
			mPicServer = findPicServer(str);

			mResult = true;
		}

		return data.length;
	}

	private ArrayList<String> findPicServer(String str) {
		ArrayList<String> list = null;
		// The lazy group ends at the first closing quote, and the optional \s drops at most one
		// space on each side of the value.
		Pattern pPicServer = Pattern.compile(
				"pic-server[\\s]?=[\\s]?\"[\\s]?(.*?)[\\s]?\"",
				Pattern.CASE_INSENSITIVE);
		Matcher m = pPicServer.matcher(str);
		// Returns null, not an empty list, when the attribute is missing; entries are split on
		// commas and kept untrimmed, so "a, b" yields "a" and " b".
		if (m.find()) {
			list = new ArrayList<String>();
			String url[] = m.group(1).split(",");
			for (String temp : url) {
				list.add(temp);
			}
			return list;
		} else {
			return list;
		}

	}

	private ArrayList<DorrivelIPAddress> findGateways(String str) {
		ArrayList<DorrivelIPAddress> list = null;
		Pattern pGateway = Pattern.compile(
				"gateway[\\s]?=[\\s]?\"[\\s]?(.*?)[\\s]?\"",
				Pattern.CASE_INSENSITIVE);
		Matcher m = pGateway.matcher(str);
		if (m.find()) {
			list = new ArrayList<DorrivelIPAddress>();
			// Each comma-separated entry must be host:port, for example "host-a:80,host-b:81"
			// gives two addresses with ports 80 and 81. A non-numeric port makes parseInt throw,
			// and nothing in this class catches that.
			String gateways[] = m.group(1).split(",");
			for (String s : gateways) {
				String ip_port[] = s.split(":");
				list.add(new DorrivelIPAddress(ip_port[0], Integer
						.parseInt(ip_port[1])));
			}
			return list;
		} else {
			return list;
		}

	}

	private int findHttpResult(String str) {
		// The pattern needs the literal "OK" after the code, so a line such as "HTTP/1.1 404 Not
		// Found" does not match and falls through to 202.
		Pattern pResult = Pattern.compile("HTTP/1.1\\s(\\d+)\\sOK",
				Pattern.CASE_INSENSITIVE);
		Matcher m = pResult.matcher(str);
		if (m.find()) {
			return Integer.parseInt(m.group(1));
		} else {
			// 202 is returned only as a value other than 200, so a reply without a matching status
			// line counts as failed.
			return 202;
		}
	}

	private String findConfigVersion(String str) {
		String value = null;
		Pattern pConfigVersion = Pattern.compile(
				"config-version[\\s]?=[\\s]?\"[\\s]?(.*?)[\\s]?\"",
				Pattern.CASE_INSENSITIVE);
		Matcher m = pConfigVersion.matcher(str);

		if (m.find()) {
			value = m.group(1);
		}

		return value;
	}

	public ArrayList<DorrivelIPAddress> getGateways() {
		return mGateways;
	}

	public ArrayList<String> getPicServer() {
		return mPicServer;
	}

	public boolean getResult() {
		return mResult;
	}

	public String getConfigVersion() {
		return mConfigVersion;
	}

}
