package com.dorvito.armedheroes.google.iap;

import java.util.HashMap;
import java.util.Map;

// the verified purchases that the store lists as owned, by product
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
