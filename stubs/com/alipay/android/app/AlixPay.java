package com.alipay.android.app;

/**
 * Stand-in for the Alipay app's payment service, which can't be had here. It answers unpaid:
 * resultStatus 6001, the payer cancelled, for the order that it is given.
 */
public class AlixPay {
	public static String Pay(String orderInfo) {
		return "resultStatus={6001};memo={payer cancelled};result={" + orderInfo + "}";
	}
}
