/*
 * IabHelper wraps the Play Store's in-app billing service, version 3, over its AIDL interface.
 * startSetup binds the service and reports through its listener; once connected,
 * queryInventoryAsync, launchPurchaseFlow and consumeAsync all call through mService. A purchase
 * takes two steps: launchPurchaseFlow records the request code and listener, and
 * handleActivityResult, called from the activity's onActivityResult, reads the answer, checks its
 * signature against the public key and calls that listener. Query and consume make the remote call
 * on a new thread and post the answer back through a Handler made on the calling thread. dispose
 * unbinds and clears this state.
 */
package com.dorvito.armedheroes.google.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

// talks to the store's in-app billing service (API 3) and checks each purchase's signature
public class IabHelper {
	/**
	 * 0 and 3 are the store's own codes; the negative ones are made only by this helper.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	public static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Keys of the Bundles and Intent extras the billing service answers with.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	static final String TAG = "IabHelper";

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * mRequestCode and mPurchaseListener belong to the one pending purchase; a second launch
	 * overwrites both.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	// base64PublicKey is the store's public key, which every purchase's signature is checked with
	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context, so the helper holds no activity and bindService and
		// unbindService use the same context.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Cleared when the service goes away; calls made after this have no service to
				// reach.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// 0 means version 3 billing of one-time products is supported; any other code
					// reaches the listener as it is.
					response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// ServiceConnection callbacks come on the main thread, so the listener hears
				// there.
				listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// setPackage makes the intent explicit to the Play Store package, which Android 5 and
		// later require for bindService.
		serviceIntent.setPackage("com.android.vending");
		// When binding fails outright, the listener hears code 3 at once; otherwise it hears
		// later, from onServiceConnected.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device"));
		}
	}

	public void dispose() {
		// Unbinds only if startSetup has run.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	// lists the owned purchases on a thread of its own; the listener hears on the caller's thread
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one, such as the main thread.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					// The continuation token is null, so only the first page of owned purchases
					// that the store returns is read.
					Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
					ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
					// data and signatures are parallel lists: index i pairs a purchase's JSON with
					// its signature.
					for (int i = 0; i < data.size(); i++) {
						// an owned purchase that doesn't verify is left out
						if (verify(mSignatureBase64, data.get(i), signatures.get(i))) {
							Purchase purchase = new Purchase(data.get(i), signatures.get(i));
							// Keyed by sku, so a later purchase of the same product replaces an
							// earlier one.
							inv.mPurchaseMap.put(purchase.getSku(), purchase);
						}
					}
					// The store's code is reported even when some purchases were dropped by the
					// check.
					result = new IabResult(owned.getInt(RESPONSE_CODE), "Inventory refresh");
				} catch (RemoteException | JSONException e) {
					// On a remote or JSON error the listener still gets inv, holding whatever was
					// added before the failure.
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
				}
				final IabResult answer = result;
				handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(answer, inv);
					}
				});
			}
		}).start();
	}

	// asks the store for the buy intent, with extraData as the developer payload, and starts it
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			// The store hands extraData back as developerPayload in the purchase JSON.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			// A refusal goes to the listener at once and leaves mRequestCode and mPurchaseListener
			// untouched.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before the screen starts, so handleActivityResult can match its answer.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The answer comes to act.onActivityResult under requestCode, which must pass it on to
			// handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to send intent: " + e), null);
		}
	}

	// takes the store's answer to the purchase started under mRequestCode; false for other codes
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes are the caller's to handle.
		if (requestCode != mRequestCode) return false;
		// resultCode is not read: the outcome depends only on the RESPONSE_CODE extra, and no data
		// or no extra counts as a bad response.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
		logDebug("Purchase answer: " + response);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item"), null);
			return true;
		}
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		Purchase purchase = null;
		try {
			// The signature is checked on the raw JSON before parsing; a failed check leaves
			// purchase null, and so does bad JSON after a good check.
			if (verify(mSignatureBase64, purchaseData, signature)) purchase = new Purchase(purchaseData, signature);
		} catch (JSONException e) {
			logDebug("Bad purchase data: " + e);
		}
		// Both a failed check and unreadable JSON reach the listener as VERIFICATION_FAILED.
		if (purchase == null) {
			mPurchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
					"Signature verification failed"), null);
		} else {
			mPurchaseListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		return true;
	}

	// consumes by the purchase's token on a thread of its own; the listener hears on the caller's thread
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// Consumes by the token from the purchase JSON; 0 means consumed.
					int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, "Consume " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming " + purchase.getSku());
				}
				final IabResult answer = result;
				handler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, answer);
					}
				});
			}
		}).start();
	}

	// whether signature is data's base64 SHA1withRSA signature under the base64 X.509 public key;
	// a key or signature that can't be read refuses
	public static boolean verify(String base64PublicKey, String data, String signature) {
		try {
			// The key is decoded from base64 into an X.509 SubjectPublicKeyInfo and the signature
			// is checked as SHA1withRSA.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
			// Checks the UTF-8 bytes of data exactly as given, so callers must pass the signed
			// text unchanged, such as a purchase's original JSON.
			sig.update(data.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}
}
