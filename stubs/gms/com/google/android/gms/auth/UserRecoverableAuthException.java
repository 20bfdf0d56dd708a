package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google Play services (not rebuilt here): the user must act (e.g. consent) through
 * the carried intent before a token can be had.
 */
public class UserRecoverableAuthException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Intent intent;

	public UserRecoverableAuthException(String msg, Intent intent) {
		super(msg);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
