package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play store's in-app billing service (API 3), which can't be had here. Stub is
 * the store, bound in-process. It answers unpaid: a buy intent carries RESPONSE_CODE 1 (user
 * cancelled), which the store's screen returns as the activity result. Only a test's own call to
 * setSelling(true) makes it sell: the buy intent then carries RESPONSE_CODE 0, the purchase's JSON
 * and a signature under a key of the store's own, which the app's key does not verify. Owned
 * purchases are kept until they are consumed.
 */
public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	class Stub extends Binder implements IInAppBillingService {
		private static boolean selling;
		private final Context context;
		// purchase token -> purchase JSON and signature
		private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
		private KeyPair keys;

		public Stub(Context context) {
			this.context = context;
		}

		public static void setSelling(boolean sell) {
			selling = sell;
		}

		public static IInAppBillingService asInterface(IBinder service) {
			return (IInAppBillingService) service;
		}

		public IBinder asBinder() {
			return this;
		}

		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) throws RemoteException {
			Intent answer = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", 1);
			if (selling) {
				try {
					String token = UUID.randomUUID().toString();
					String json = new JSONObject().put("orderId", "GPA." + token).put("productId", sku)
							.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
							.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
					if (keys == null) keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
					Signature signer = Signature.getInstance("SHA1withRSA");
					signer.initSign(keys.getPrivate());
					signer.update(json.getBytes(StandardCharsets.UTF_8));
					String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
					owned.put(token, new String[] {json, signature});
					answer.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
							.putExtra("INAPP_DATA_SIGNATURE", signature);
				} catch (JSONException | GeneralSecurityException e) {
					throw new RemoteException(e.toString());
				}
			}
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, answer,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
				String continuationToken) {
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			for (String[] purchase : owned.values()) {
				data.add(purchase[0]);
				signatures.add(purchase[1]);
			}
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return bundle;
		}

		// 0 once consumed, 8 (item not owned) for an unknown token
		public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return owned.remove(purchaseToken) != null ? 0 : 8;
		}
	}
}
