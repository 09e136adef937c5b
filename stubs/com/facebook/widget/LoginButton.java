package com.facebook.widget;

import android.content.Context;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;
import java.util.Random;

/**
 * Stand-in for the login button of Facebook's SDK 3. A click closes the open session, or signs in:
 * it hands a user with an id of its own to the UserInfoChangedCallback and opens a session.
 */
public class LoginButton extends Button {
	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	private UserInfoChangedCallback userInfoChangedCallback;

	public LoginButton(Context context) {
		super(context);
	}

	public void setReadPermissions(List<String> permissions) {
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		userInfoChangedCallback = callback;
	}

	@Override
	public boolean performClick() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			session.close();
			return true;
		}
		final String id = Long.toString(new Random().nextLong() & Long.MAX_VALUE);
		userInfoChangedCallback.onUserInfoFetched(new GraphUser() {
			public String getId() {
				return id;
			}
		});
		Session.openActiveSession();
		return true;
	}
}
