package com.dorvito.armedheroes.google;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.media.AudioRecord;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.dorvito.armedwarriors.Bridge;
import com.dorvito.armedwarriors.DemoRenderer;
import com.dorvito.paycenter.PayServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

// starts MainActivity as the device would, with the store's billing service at hand
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;
	protected MainActivity main;
	protected HttpServer payServer;
	// the AudioRecord that last read the microphone
	protected volatile AudioRecord microphone;

	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DemoRenderer.scripts.clear();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub(app));
		// a microphone that delivers 8000 samples a second, each 0x1234
		ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
				try {
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
				}
				Arrays.fill(audioData, offset, offset + size, (short) 0x1234);
				return size;
			}
		};
		ShadowAudioRecord.setSourceProvider(audioRecord -> {
			microphone = audioRecord;
			return source;
		});
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stopServers() {
		IInAppBillingService.Stub.setSelling(false);
		if (payServer != null) payServer.stop(0);
	}

	// the pay-server stand-in on a port of its own, which game.prop names
	protected void startPayServer() throws IOException {
		payServer = PayServer.start("127.0.0.1:0");
		Files.write(Paths.get(Bridge.getResPath(MainActivity.RES_PATH_NAME) + "game.prop"),
				("passporturl=127.0.0.1:" + payServer.getAddress().getPort()).getBytes());
	}

	// a package on the device
	protected void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	// the engine's message: the id, then the values from val[1] on
	protected static void send(String... val) {
		Bridge.sendMessage(Integer.parseInt(val[0]), val);
	}

	// runs the main looper until the condition holds, for five seconds at most
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}
}
