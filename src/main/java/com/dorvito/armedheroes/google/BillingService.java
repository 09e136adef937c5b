/*
 * Single shared instance that starts BillingActivity with the sku and orderid as intent extras,
 * which BillingActivity.onCreate requires before it can run a purchase.
 */
package com.dorvito.armedheroes.google;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BillingService {
	
	private static BillingService billingService = new BillingService();
	
	public static BillingService getInstance() {
		return billingService;
	}
	
	public void egGooglePlay(Context ctx,String sku,String orderid) {
		
		Intent intent = new Intent(ctx, BillingActivity.class);
    	Bundle b = new Bundle();	
    	b.putString("sku", sku);
    	b.putString("orderid", orderid);
    	intent.putExtras(b);
    	ctx.startActivity(intent);
		
	}

}
