/*
 * Checks that recorded audio reaches the engine through DemoRenderer.recordData, both as a file
 * read on stop and as a microphone stream that stop can end early.
 */
package com.dorvito.armedwarriors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.AudioRecord;

import com.dorvito.armedheroes.google.AppTest;
import com.dorvito.armedheroes.google.MainActivity;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

public class RecordingTest extends AppTest {

	@Test
	public void stopHandsTheEngineTheRecordedFile() throws Exception {
		send(String.valueOf(NativeMessageHandler.MESSAGE_RECORD_START));
		// Robolectric's MediaRecorder writes nothing: the test writes the file as the microphone would
		byte[] amr = "#!AMR\nvoice".getBytes();
		// The file goes under the res path as temp.amr, which is where stop is expected to read
		// it.
		Files.write(Paths.get(Bridge.getResPath(MainActivity.RES_PATH_NAME) + "temp.amr"), amr);
		send(String.valueOf(NativeMessageHandler.MESSAGE_RECORD_STOP));
		assertArrayEquals(amr, DemoRenderer.recordData);
	}

	@Test
	public void recordSendsTwentySecondsOfTheMicrophonesHighBytes() throws Exception {
		// Clearing the field first lets the loop see only this run's data; it polls up to 250
		// times at 100 ms, 25 seconds in all.
		DemoRenderer.recordData = null;
		send(String.valueOf(NativeMessageHandler.MESSAGE_RECORD));
		for (int i = 0; i < 250 && DemoRenderer.recordData == null; i++) {
			Thread.sleep(100);
		}
		byte[] data = DemoRenderer.recordData;
		// A delta of 8000 accepts anywhere from 152000 to 168000 bytes.
		assertEquals(160000, data.length, 8000);
		assertEquals((byte) 0x92, data[0]);
	}

	@Test
	public void stopEndsRecordEarlyAndTheMicrophoneIsReleased() throws Exception {
		send(String.valueOf(NativeMessageHandler.MESSAGE_RECORD));
		Thread.sleep(1000);
		send(String.valueOf(NativeMessageHandler.MESSAGE_RECORD_STOP));
		waitFor(() -> microphone != null && microphone.getState() == AudioRecord.STATE_UNINITIALIZED);
		// One second of recording before stop must yield between 4000 and 12000 bytes.
		assertEquals(8000, DemoRenderer.recordData.length, 4000);
	}
}
