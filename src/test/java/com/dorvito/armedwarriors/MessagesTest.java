/*
 * Sends engine messages by code and checks what they cause: scripts collected in
 * DemoRenderer.scripts, a sent SMS, dialogs, started activities and the activity finishing. Two
 * tests also wait until the handler threads they started have ended.
 */
package com.dorvito.armedwarriors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;

import com.dorvito.armedheroes.google.AppTest;
import com.facebook.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;
import java.util.Set;

public class MessagesTest extends AppTest {

	@Test
	public void facebookLoginHandsTheEngineTheTokenAndLogoutCloses() throws Exception {
		send("311", "facebook");
		waitFor(() -> DemoRenderer.scripts.size() == 1);
		Session session = Session.getActiveSession();
		assertTrue(DemoRenderer.scripts.get(0).startsWith("game_facebook_loginResult RESULT_SUCCEED " + session.getAccessToken() + " "));
		// The part after the token must not be the text null.
		assertFalse(DemoRenderer.scripts.get(0).endsWith(" null"));
		send("312", "facebook");
		// The second click closes the open session, because LoginButton.performClick closes a
		// session that is already open instead of signing in again.
		waitFor(() -> !session.isOpened());
	}

	@Test
	public void googleLoginHandsTheEngineTheAccountName() {
		send("582");
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
		send("582");
		// With no account the name is empty, so the first script reads "game_google_loginResult "
		// and the list shows its trailing space before the comma; once the account is added, its
		// name follows.
		assertEquals("[game_google_loginResult , game_google_loginResult player@example.com]", DemoRenderer.scripts.toString());
	}

	@Test
	public void quickLoginHandsTheEngineTheDeviceIdAndTheStarNoLonger() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device7");
		send("998");
		send("907");
		// Only one script is expected: 998 must add none, and 907 answers with the ANDROID_ID set
		// above.
		assertEquals("[game_quick_loginResult device7]", DemoRenderer.scripts.toString());
	}

	@Test
	public void moPaySendsTheSms() {
		send("221", "10086", "PAY99");
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10086", sms.getDestinationAddress());
		assertEquals("PAY99", sms.getText());
	}

	@Test
	public void paypalOpensTheCheckoutFromItsDialog() {
		send("583", "Gems", "Pack");
		// Without a third argument no dialog appears; with it, the dialog shows the second
		// argument as its title and the first as its message.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		send("583", "Gems", "Pack", "http://127.0.0.1/checkout");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pack", shadowOf(dialog).getTitle().toString());
		assertEquals("Gems", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click queued before the started activity is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1/checkout", browser.getDataString());
	}

	@Test
	public void cheatCheckTellsTheFirstInstalledAndExitEnds() throws Exception {
		install("com.cheat.tool");
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Of the names separated by |, com.other is not installed, and com.cheat.tool comes before
		// the app's own installed package, so it is the one named.
		send("999", "com.other|com.cheat.tool|" + app.getPackageName());
		waitFor(() -> DemoRenderer.scripts.contains("game_checkwgResult com.cheat.tool"));
		waitForHandlerThreadsToEnd(before);
		send("930");
		assertTrue(main.mGLView.mRenderer.isFinish);
		assertTrue(main.isFinishing());
	}

	@Test
	public void restartRestartsTheGamesPackage() {
		send("99");
		// The shadow records the package passed to killBackgroundProcesses, which here is the
		// app's own.
		assertEquals(app.getPackageName(), shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).getBackgroundPackage());
	}

	@Test
	public void runningAppsReachTheEngine() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		send("301");
		waitFor(() -> DemoRenderer.scripts.size() == 1);
		assertTrue(DemoRenderer.scripts.get(0).startsWith("game_getRunningApkName " + app.getPackageName()));
		waitForHandlerThreadsToEnd(before);
	}

	// the handler's threads that were not running before end once they have answered
	private static void waitForHandlerThreadsToEnd(Set<Thread> before) throws Exception {
		// Only threads missing from the snapshot count; such a thread keeps the wait going while
		// any frame on its stack belongs to a class whose name starts with AlipayMessageHandler's
		// name and "$".
		waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> !before.contains(thread.getKey())
				&& Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith(AlipayMessageHandler.class.getName() + "$"))));
	}
}
