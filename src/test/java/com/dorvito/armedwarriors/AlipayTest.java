/*
 * Drives a payment with send code 220 and a signed order string, then checks the progress dialog
 * and the result checker; the AlixPay.Pay shown answers resultStatus 6001 and puts the order
 * inside result.
 */
package com.dorvito.armedwarriors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import com.alipay.android.app.AlixPay;
import com.dorvito.armedheroes.google.AppTest;
import com.dorvito.armedwarriors.alipay.ResultChecker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AlipayTest extends AppTest {
	static final String ORDER = "partner=\"2088\"&out_trade_no=\"order1\"&total_fee=\"0.99\"&sign_type=\"RSA\"&sign=\"c2ln\"";

	@Test
	public void paymentShowsProgressUntilTheAnswerArrives() throws Exception {
		install("com.alipay.android.app");
		send("220", ORDER);
		// the answer waits in the main looper, which runs only once the dialog is shown and kept
		for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在支付", shadowOf(progress).getMessage().toString());
		// The dialog must close on its own once the answer has been handled; waitFor polls until
		// it is no longer showing.
		waitFor(() -> !progress.isShowing());
	}

	@Test
	public void checkerTellsAnUnreadableAnswerFromAFailedSignature() {
		assertEquals(ResultChecker.RESULT_INVALID_PARAM, new ResultChecker("resultStatus={6001};memo={};result={}").checkSign());
		// The answer from AlixPay.Pay carries ORDER's sign_type and sign, so it can be read, yet
		// its signature must not verify.
		assertEquals(ResultChecker.RESULT_CHECK_SIGN_FAILED, new ResultChecker(AlixPay.Pay(ORDER)).checkSign());
	}

	@Test
	public void paymentWithoutTheAlipayAppShowsNothing() throws Exception {
		send("220", ORDER);
		Thread.sleep(500);
		// When the Alipay package is not installed, no dialog may appear within half a second.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
