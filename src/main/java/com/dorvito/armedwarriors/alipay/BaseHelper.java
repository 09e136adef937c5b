/*
 * Static dialog helpers: showProgress returns the ProgressDialog so the caller can dismiss it
 * later, and showDialog shows a titled message with an icon.
 */
package com.dorvito.armedwarriors.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

public class BaseHelper {

	public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}

	public static void showDialog(Activity context, String title, String message, int icon) {
		// The OK button has no listener, so pressing it only closes the dialog.
		new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
