package com.dorvito.armedwarriors.alipay;

import android.app.Activity;
import android.os.Handler;

import com.alipay.android.app.AlixPay;

public class MobileSecurePayer {

	// hands the order to the Alipay app's payment service on a thread of its own; the answer string
	// reaches callback as a Message with what myWhat and the answer as obj
	public boolean pay(final String strOrderInfo, final Handler callback, final int myWhat, Activity activity) {
		new Thread(new Runnable() {
			public void run() {
				String strRet = AlixPay.Pay(strOrderInfo);
				callback.sendMessage(callback.obtainMessage(myWhat, strRet));
			}
		}).start();
		return true;
	}
}
