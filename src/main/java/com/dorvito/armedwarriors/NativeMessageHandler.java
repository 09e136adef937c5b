/*
 * Handles the engine's voice messages 701 to 703, all through one static AudioRecorder shared by
 * every handler instance.
 */
package com.dorvito.armedwarriors;

import java.io.IOException;

public class NativeMessageHandler {
	static final int MESSAGE_RECORD_START = 701;
	static final int MESSAGE_RECORD_STOP = 702;
	static final int MESSAGE_RECORD = 703;

	private static AudioRecorder recorder = new AudioRecorder();

	// handles the voice-recording messages; other ids are left to the subclass
	public void handleMessage(int id, String[] val, BaseActivity main) {
		try {
			switch (id) {
				case MESSAGE_RECORD_START:
					recorder.start();
					break;
				case MESSAGE_RECORD_STOP:
					recorder.stop();
					break;
				case MESSAGE_RECORD:
					// record runs on a new thread, so the engine's call to handleMessage returns
					// at once.
					new Thread(new Runnable() {
						@Override
						public void run() {
							recorder.record();
						}
					}).start();
					break;
			}
		} catch (IOException e) {
			// An IOException from start or stop is only printed.
			e.printStackTrace();
		}
	}
}
