package com.dorrivel.dorrivel.util;

import java.security.MessageDigest;

/**
 * Hashes passwords before they are sent: MD5 of the UTF-8 bytes as 32 lower-case hex digits.
 */
public class DorrivelMD5Encode {
	private static final String TAG = "DorrivelMD5Encode";

	// 计算字符串的MD5值（UTF-8，32位小写十六进制）
	public static String MD5EncodeProcess(String str) {
		String result = null;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16));
				sb.append(Character.forDigit(b & 0xF, 16));
			}
			result = sb.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are always available, so this is not expected.
			DorrivelDebug.Log(TAG, "MD5EncodeProcess " + e);
		}
		return result;
	}
}
