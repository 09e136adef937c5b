/*
 * Robolectric tests of the Google Play purchase path through BillingActivity, started on
 * MainActivity as AppTest builds it. Message 580 opens the billing screen, and the billing service
 * bound in AppTest either refuses the sale or sells. A consumed purchase is kept in iap_orders and
 * reported to the engine, then removed once the pay server answers; message 584 removes a row by
 * order id. Helpers build purchases and rows directly, so several tests start from the consume
 * step without the store.
 */
package com.dorvito.armedheroes.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.KeyEvent;

import com.android.vending.billing.IInAppBillingService;
import com.dorvito.armedheroes.google.iap.IabResult;
import com.dorvito.armedheroes.google.iap.Purchase;
import com.dorvito.armedheroes.google.ukus.R;
import com.dorvito.armedwarriors.DemoRenderer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GooglePlayTest extends AppTest {

	// 580 as the engine sends it; the store's screen answers with the intent that it was started with
	private BillingActivity buy() throws Exception {
		// Message 580 with an order id and sku makes MainActivity start the billing screen, which
		// the test then builds from that intent.
		send("580", "order1", "com_zhijian_ah_99d");
		BillingActivity billing = Robolectric.buildActivity(BillingActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ShadowActivity store = shadowOf(billing);
		waitFor(() -> {
			ShadowActivity.IntentForResult next = store.peekNextStartedActivityForResult();
			// Skips whatever BillingActivity starts that is not the purchase screen, until the one
			// under RC_REQUEST appears.
			if (next != null && next.requestCode != BillingActivity.RC_REQUEST) store.getNextStartedActivityForResult(); // a plain start
			return next != null && next.requestCode == BillingActivity.RC_REQUEST;
		});
		ShadowActivity.IntentForResult screen = store.getNextStartedActivityForResult();
		// The launch intent goes back as the result data, so handleActivityResult reads whatever
		// extras the billing service put in it.
		store.receiveResult(screen.intent, Activity.RESULT_OK, screen.intent);
		return billing;
	}

	// the purchase screen as BillingService opens it
	private static BillingActivity openBilling() {
		// The same sku and orderid extras that the 580 path gives.
		return Robolectric.buildActivity(BillingActivity.class,
				new Intent().putExtra("sku", "com_zhijian_ah_99d").putExtra("orderid", "order1")).setup().get();
	}

	private static long storedOrders() {
		return DatabaseUtils.queryNumEntries(MainActivity.db, "iap_orders");
	}

	private static Purchase purchase(String order, int state) throws Exception {
		// org.json accepts the single quotes; order becomes developerPayload and state is 0 or 1,
		// and the purchase is built directly, with no signature check.
		return new Purchase("{'productId':'com_zhijian_ah_99d','purchaseState':" + state
				+ ",'developerPayload':'" + order + "','purchaseToken':'t1'}", "c2ln");
	}

	private static void store(Purchase purchase) {
		// A row as a stored purchase has it, with no iaptime.
		googleiapOrderListEntity order = new googleiapOrderListEntity();
		order.setorder(purchase.getDeveloperPayload());
		order.setorigin(purchase.getOriginalJson());
		order.setsign(purchase.getSignature());
		MainActivity.googleDBmgr.add(MainActivity.db, order);
	}

	@Test
	public void unpaidPurchaseReportsTheErrorAndFinishes() throws Exception {
		BillingActivity billing = buy();
		// With selling off, the service refuses, so the screen shows the error and closes.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
		assertTrue(billing.isFinishing());
	}

	@Test
	public void soldPurchaseIsRefusedByTheSignatureCheck() throws Exception {
		// With selling on, the service returns purchase data that the signature check refuses, so
		// nothing is stored.
		IInAppBillingService.Stub.setSelling(true);
		BillingActivity billing = buy();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Signature verification failed"));
		assertTrue(billing.isFinishing());
		assertEquals(0, storedOrders());
	}

	@Test
	public void consumedPurchaseIsStoredToldAndRemovedOnTheServersAnswer() throws Exception {
		startPayServer();
		BillingActivity billing = openBilling();
		Purchase purchase = purchase("order1", 0);
		// Calls the consume listener directly, as if the service had consumed the purchase.
		billing.mConsumeFinishedListener.onConsumeFinished(purchase, new IabResult(0, "Consume"));
		assertEquals(1, storedOrders());
		// The engine gets the result, signature, order id and original JSON, in that order.
		assertTrue(DemoRenderer.scripts.contains("game_charge_checkResult success c2ln order1 " + purchase.getOriginalJson()));
		// The row goes only when the pay server answers, which happens off the test thread, hence
		// waitFor.
		waitFor(() -> storedOrders() == 0);
	}

	@Test
	public void failedAnswerSendsTheStoredOrdersAgain() throws Exception {
		startPayServer();
		store(purchase("order2", 0));
		// An entity with empty JSON and no order id; the test's name says a failed answer to it
		// sends stored orders again, so order2's row should go.
		googleiapOrderListEntity noOrder = new googleiapOrderListEntity();
		noOrder.setorigin("{}");
		noOrder.setsign("c2ln");
		BillingActivity.sendOrderToServer(noOrder);
		waitFor(() -> storedOrders() == 0);
	}

	@Test
	public void purchaseNotPurchasedFails() throws Exception {
		BillingActivity billing = openBilling();
		billing.mConsumeFinishedListener.onConsumeFinished(purchase("order1", 1), new IabResult(0, "Consume"));
		// Purchase state 1 gives a fail with three zeros and stores nothing.
		assertEquals("[game_charge_checkResult fail 0 0 0]", DemoRenderer.scripts.toString());
		assertEquals(0, storedOrders());
	}

	@Test
	public void backKeyDuringPurchaseShowsTheTip() {
		BillingActivity billing = openBilling();
		// onKeyDown returns true, meaning the back key is taken and the screen stays.
		assertTrue(billing.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(billing.getString(R.string.backTipsStr),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void message584RemovesAStoredOrder() throws Exception {
		store(purchase("order3", 0));
		// Message 584 deletes at once, so no waiting is needed.
		send("584", "order3");
		assertEquals(0, storedOrders());
	}
}
