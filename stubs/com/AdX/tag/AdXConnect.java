package com.AdX.tag;

import android.content.Context;
import android.util.Log;

/** Stand-in for the AdX tracking SDK, an ad service not rebuilt here: it logs the event. */
public class AdXConnect {
	public static void getAdXConnectEventInstance(Context context, String event, String data, String currency) {
		Log.i("AdX", event + " " + data + " " + currency);
	}
}
