package com.dorvito.armedheroes.google;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.widget.Button;

import com.dorvito.armedwarriors.Bridge;
import com.dorvito.paycenter.PayServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

/**
 * The start: MainActivity comes up on a device with an id, the Alipay app and a Google account, the pay-server
 * stand-in listens where game.prop says, and the engine's messages are read from the file that
 * -Dmessages names (one a line: the id, then the values, separated by spaces). What the engine receives, each toast,
 * dialog (its positive button then pressed), SMS and opened intent is printed. Run: mvn -q test -Dtest=Start -Dmessages=messages.txt
 */
public class Start extends AppTest {
	private int toasts;
	private int dialogs;

	@Test
	public void run() throws Exception {
		HashMap<String, String> prop = new HashMap<String, String>();
		Bridge.loadProperties(Bridge.getResPath(MainActivity.RES_PATH_NAME) + "game.prop", prop);
		payServer = PayServer.start(prop.get("passporturl"));
		install("com.alipay.android.app");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c");
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
			if (line.trim().isEmpty()) continue;
			System.out.println("> " + line);
			String[] val = line.trim().split("\\s+");
			send(val);
			if (val[0].equals("701")) { // MediaRecorder writes no file here: the microphone's recording
				Files.write(Paths.get(Bridge.getResPath(MainActivity.RES_PATH_NAME) + "temp.amr"), "#!AMR\n".getBytes());
			}
			// the record message records for 20 s
			play(val[0].equals("703") ? 21000 : 2000);
		}
	}

	// runs the device for a while: the main looper, the activities that the app starts, the store's screen
	private void play(long millis) throws Exception {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(main).getNextStartedActivity();
			if (started != null && started.getComponent() != null && !started.getComponent().getClassName().equals(MainActivity.class.getName())) {
				System.out.println("starts " + started.getComponent().getShortClassName());
				Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
			} else if (started != null) {
				System.out.println("opens " + started);
			}
			ShadowActivity.IntentForResult screen = shadowOf(main).getNextStartedActivityForResult();
			if (screen != null && screen.requestCode == BillingActivity.RC_REQUEST) {
				shadowOf(BillingActivity.billmain).receiveResult(screen.intent, Activity.RESULT_OK, screen.intent);
			}
			ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
			if (sms != null) {
				System.out.println("sms to " + sms.getDestinationAddress() + ": " + sms.getText());
				shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
			}
			for (; toasts < ShadowToast.shownToastCount(); toasts++) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			for (; dialogs < ShadowDialog.getShownDialogs().size(); dialogs++) {
				Dialog dialog = ShadowDialog.getShownDialogs().get(dialogs);
				if (!dialog.isShowing() && !shadowOf(dialog).hasBeenDismissed()) break; // still being shown
				if (dialog instanceof AlertDialog) { // shown, then its positive button pressed
					System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " " + shadowOf((AlertDialog) dialog).getMessage());
					Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
					if (ok != null) ok.performClick();
				}
			}
		}
	}
}
