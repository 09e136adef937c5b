package com.facebook;

import java.util.UUID;

/**
 * Stand-in for the session of Facebook's SDK 3, whose sign-in service can't be reached here.
 * LoginButton opens and closes it; the StatusCallback that UiLifecycleHelper was given hears each
 * change.
 */
public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	static StatusCallback statusCallback;
	private static Session activeSession;
	private final String accessToken;
	private SessionState state;

	Session(String accessToken) {
		this.accessToken = accessToken;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	// a new active session with a token of its own, as a completed sign-in gives
	public static void openActiveSession() {
		activeSession = new Session(UUID.randomUUID().toString());
		activeSession.setState(SessionState.OPENED);
	}

	public void close() {
		setState(SessionState.CLOSED);
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public String getAccessToken() {
		return accessToken;
	}

	private void setState(SessionState newState) {
		state = newState;
		if (statusCallback != null) statusCallback.call(this, newState, null);
	}
}
