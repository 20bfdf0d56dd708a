package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

/**
 * Stand-in for Google Play services (not rebuilt here): asks AccountManager for the token of the
 * "com.google" account.
 */
public class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope) throws IOException,
			UserRecoverableAuthException, OperationCanceledException, AuthenticatorException {
		// Unlike Play services' GoogleAuthUtil, which gets tokens through Play services, this stub
		// asks AccountManager directly.
		Bundle result = AccountManager.get(context)
				.getAuthToken(new Account(accountName, "com.google"), scope, null, false, null, null).getResult();
		Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
		if (intent != null)
			throw new UserRecoverableAuthException("Consent needed", intent);
		return result.getString(AccountManager.KEY_AUTHTOKEN);
	}
}
