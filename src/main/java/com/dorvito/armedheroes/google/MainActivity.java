/*
 * MainActivity is the game's activity: onCreate sets the engine message handler, opens the local
 * order database, creates the Facebook helper and puts the bundled game.prop in the resource
 * folder if it is not there yet. Its other methods run on the engine's behalf and answer through
 * DemoRenderer.nativeRunScript with a script name and one space-separated argument string. The
 * static fields main, db and googleDBmgr are set in onCreate, so the static methods need onCreate
 * to have run first. The Facebook helper gets each lifecycle callback after the base class has
 * handled it.
 */
package com.dorvito.armedheroes.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SmsManager;

import com.appsflyer.AppsFlyerLib;
import com.dorvito.armedheroes.google.ukus.R;
import com.dorvito.armedwarriors.AlipayMessageHandler;
import com.dorvito.armedwarriors.BaseActivity;
import com.dorvito.armedwarriors.Bridge;
import com.dorvito.armedwarriors.DemoRenderer;
import com.norlavex.lib.extern.facebook.FaceBookHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class MainActivity extends BaseActivity implements FaceBookHelper.FacebookAccountCallBack {
	public static MainActivity main;
	public static String RES_PATH_NAME = "herogamegac";
	public static SQLiteDatabase db;
	public static googleDBManager googleDBmgr;
	private FaceBookHelper mFaceBookHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		main = this;
		// Replaces the NativeMessageHandler from BaseActivity's field initializer; it is assigned
		// before super.onCreate, so the replacement is in place before BaseActivity builds the GL
		// view.
		handler = new AlipayMessageHandler();
		super.onCreate(savedInstanceState);
		googleDBmgr = new googleDBManager(this);
		// The one writable handle that purchaseDB and the tests share.
		db = googleDBmgr.getWritableDatabase();
		mFaceBookHelper = FaceBookHelper.create(this, savedInstanceState);
		// the shipped settings go to the resource folder, as the game's resources do
		File prop = new File(Bridge.getResPath(RES_PATH_NAME) + "game.prop");
		// A copy already there is never overwritten, so a game.prop written later, as
		// AppTest.startPayServer does, survives restarts.
		if (!prop.exists()) {
			// On first start the folder may not exist; Files.copy without REPLACE_EXISTING would
			// also throw if the file did, hence the exists check.
			prop.getParentFile().mkdirs();
			try (InputStream in = getAssets().open("game.prop")) {
				Files.copy(in, prop.toPath());
			} catch (IOException e) {
				// A failed copy is only printed; the game starts without the file.
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFaceBookHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mFaceBookHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mFaceBookHelper.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mFaceBookHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mFaceBookHelper.onSaveInstanceState(outState);
	}

	public void facebookLoginCallback(FaceBookHelper.RESULT_CODE resCode, String token, String userID) {
		// The three values are joined with spaces, so a null token or userID reaches the engine as
		// the text null.
		DemoRenderer.nativeRunScript("game_facebook_loginResult", resCode + " " + token + " " + userID);
	}

	public void loginFB(String loginType) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mFaceBookHelper.login();
			}
		});
	}

	public void logoutFB(String loginType) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mFaceBookHelper.logout();
			}
		});
	}

	public static void GooglePlayLogin() {
		// Answers with the first Google account's name, or an empty string when the device has
		// none.
		Account[] accounts = AccountManager.get(main).getAccountsByType("com.google");
		DemoRenderer.nativeRunScript("game_google_loginResult", accounts.length > 0 ? accounts[0].name : "");
	}

	public void quicklogin() {
		// The device's ANDROID_ID is the whole argument.
		DemoRenderer.nativeRunScript("game_quick_loginResult",
				Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	// proder is the number, "@", then the text of the payment SMS
	public void startSDKPayFlow(String proder) {
		// The limit of 2 keeps any later '@' in the text: "12345@PAY@7" gives number "12345" and
		// text "PAY@7"; proder must contain '@', or sms[1] throws ArrayIndexOutOfBoundsException.
		String[] sms = proder.split("@", 2);
		SmsManager.getDefault().sendTextMessage(sms[0], null, sms[1], null, null);
	}

	public void paypal(String prodes, String proname, final String prourl) {
		// The dialog has only one button, labelled R.string.newsure; pressing it opens prourl with
		// ACTION_VIEW.
		new AlertDialog.Builder(this).setTitle(proname).setMessage(prodes)
				.setPositiveButton(getString(R.string.newsure), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prourl)));
					}
				}).show();
	}

	// tells the engine the first of the "|"-separated packages that is installed
	public void checkwg(String packages) {
		// The pipe is escaped because split takes a regex; for "a|b" with only b installed the
		// engine gets "game_checkwgResult b", and with none installed it gets nothing.
		for (String name : packages.split("\\|")) {
			try {
				// Throws NameNotFoundException for a package that isn't installed, which moves the
				// loop on to the next name.
				getPackageManager().getPackageInfo(name, 0);
				DemoRenderer.nativeRunScript("game_checkwgResult", name);
				return;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	}

	public void restartPackage() {
		((ActivityManager) getSystemService(ACTIVITY_SERVICE)).restartPackage(getPackageName());
	}

	public static void googleIap(String sku, String orderid) {
		BillingService.getInstance().egGooglePlay(main, sku, orderid);
	}

	public static void purchaseDB(String order) {
		// Deletes every stored row whose iap_order equals order; message 584 reaches it in
		// GooglePlayTest.
		googleDBmgr.delete(db, order);
	}

	public static void sendPurchaseDataToAppsFlyer(String sku) {
		// Records an AppsFlyer event named "purchase" with the sku as its value.
		AppsFlyerLib.sendTrackingWithEvent(main, "purchase", sku);
	}
}
