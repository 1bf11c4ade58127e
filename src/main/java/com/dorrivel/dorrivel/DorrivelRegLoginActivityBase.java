/*
 * Shared base for registration and login screens that supplies password and account length limits
 * and checks account strings against a fixed phone-number pattern.
 */
package com.dorrivel.dorrivel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DorrivelRegLoginActivityBase extends DorrivelActivityBase {

	private static final Pattern MOBILE_NUMBER_PATTERN =
	Pattern.compile("^((147)|(13\\d{1})|(15\\d{1})|(18\\d{1}))\\d{8}$");
	private static final int MAX_ACCOUNT_LEN = 11;
  
	public int getMinPassWordLen() {
		return DorrivelActivityCommon.MIN_PASSWORD_LEN;
	}

	public int getMaxPassWordLen() {
		return DorrivelActivityCommon.MAX_PASSWORD_LEN;
	}

	public int getMaxAccountLen() {
		return MAX_ACCOUNT_LEN;
	}
  
	/**
	 * Accepts only 11 digits starting with 147, 13, 15 or 18; a null account throws.
	 */
	public boolean isValidAccount(String account) {
		if (account.length() == 0) {
			return false;
		}
		Matcher m = MOBILE_NUMBER_PATTERN.matcher(account);
		return m.matches();
	}
}
