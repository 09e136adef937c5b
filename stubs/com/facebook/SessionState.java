package com.facebook;

/** Stand-in for the session states of Facebook's SDK 3. */
public enum SessionState {
	OPENED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
