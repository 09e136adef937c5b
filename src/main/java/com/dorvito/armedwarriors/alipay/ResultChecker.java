/*
 * Takes the signed content and its signature out of an Alipay answer with one regex and checks
 * them with IabHelper.verify, an RSA check with SHA1.
 */
package com.dorvito.armedwarriors.alipay;

import com.dorvito.armedheroes.google.iap.IabHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// checks the signature of an Alipay answer: resultStatus={...};memo={...};result={...}
public class ResultChecker {
	public static final int RESULT_INVALID_PARAM = 0;
	public static final int RESULT_CHECK_SIGN_FAILED = 1;
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	private static final String ALIPAY_PUBLIC_KEY = "YOUR_BASE64_ENCODED_ALIPAY_PUBLIC_KEY";
	// the signed content runs up to &sign_type; sign="..." closes the result
	private static final Pattern RESULT = Pattern.compile("result=\\{(.*)&sign_type=.*&sign=\"(.*)\"\\}");

	String mContent;

	public ResultChecker(String content) {
		mContent = content;
	}

	public int checkSign() {
		Matcher result = RESULT.matcher(mContent);
		// An answer without this shape is reported as invalid before any signature is checked.
		if (!result.find()) {
			return RESULT_INVALID_PARAM;
		}
		return IabHelper.verify(ALIPAY_PUBLIC_KEY, result.group(1), result.group(2))
				? RESULT_CHECK_SIGN_SUCCEED : RESULT_CHECK_SIGN_FAILED;
	}
}
