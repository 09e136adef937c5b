package com.appsflyer;

import android.content.Context;
import android.util.Log;

/** Stand-in for the AppsFlyer attribution SDK, an ad service not rebuilt here: it logs the event. */
public class AppsFlyerLib {
	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
		Log.i("AppsFlyer", eventName + " " + eventValue);
	}
}
