/*
 * Tells whether the Alipay app is on the device by asking PackageManager for its package;
 * NameNotFoundException means it is not installed.
 */
package com.dorvito.armedwarriors.alipay;

import android.content.Context;
import android.content.pm.PackageManager;

public class MobileSecurePayHelper {
	static final String ALIPAY_PACKAGE = "com.alipay.android.app";

	Context mContext;

	public MobileSecurePayHelper(Context context) {
		mContext = context;
	}

	// whether the Alipay secure-payment app is installed
	public boolean detectMobile_sp() {
		try {
			mContext.getPackageManager().getPackageInfo(ALIPAY_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
