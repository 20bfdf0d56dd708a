/*
 * Runs a Google account sign-in flow that ends with a result code for the caller. It needs a
 * "uuid" extra, checks that Google Play services is available, and then opens the Google account
 * picker. A background task gets an OAuth token for the chosen account and passes the uuid and
 * token to the subclass's doRequest. If the token needs the user's consent, the consent screen is
 * shown and the same stored email is tried again. The outcome becomes one of the RESULT_* codes,
 * and then the activity finishes.
 */
package com.valvirio.dragonsky.migration.activity;

import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.JsonSyntaxException;
import com.valvirio.dragonsky.R;
import com.valvirio.dragonsky.migration.service.APIException;
import com.valvirio.dragonsky.migration.service.MigrationService;

import java.io.IOException;

import org.apache.http.ParseException;

abstract class AbstractActivity extends Activity {
	
	/**
	 * Request codes that tell onActivityResult which of the three launched screens is returning.
	 */
	private static final int REQUEST_CODE_SELECT_ACCOUNT = 1;
	private static final int REQUEST_CODE_AUTHORIZE = 2;
	private static final int REQUEST_CODE_GOOGLE_PLAY_ERROR_DIALOG = 3;

	/**
	 * These start at 10000, so they stay clear of Activity's built-in RESULT_OK (-1),
	 * RESULT_CANCELED (0) and RESULT_FIRST_USER (1).
	 */
	public static final int RESULT_UNKNOWN_ERROR = 10000;
	public static final int RESULT_AUTHENTICATION_FAILED = 10001;
	public static final int RESULT_ADDRESS_IS_NOT_VERIFIED = 10002;
	public static final int RESULT_NO_LINKED_ACCOUNT_FOUND = 10003;
	public static final int RESULT_NETWORK_ERROR = 10004;
	public static final int RESULT_GOOGLE_PLAY_NOT_INSTALLED = 10005;
	
	private View mLoginStatusView;	
	/**
	 * Account name picked in the account picker, kept so the REQUEST_CODE_AUTHORIZE branch can
	 * retry with the same account.
	 */
	private String email;
	private String uuid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_abstract_migration);
		mLoginStatusView = findViewById(R.id.login_status);
		mLoginStatusView.setVisibility(View.GONE);

		// The caller must put a "uuid" extra; without it the exception leaves onCreate and the
		// flow never starts.
		uuid = getIntent().getStringExtra("uuid");
		if (uuid == null)
			throw new IllegalArgumentException(
					"The uuid must not be null. Call intent.putExtra(\"uuid\", uuid) before execution.");
		
        // Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // If Google Play services is available
        if (resultCode == ConnectionResult.SUCCESS) {
        	startPicker();
        } else {
        	// The Play services status code is used as the dialog id, so onCreateDialog gets it as
        	// id and builds the matching error dialog from it.
        	showDialog(resultCode);
        }
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = GooglePlayServicesUtil.getErrorDialog(id, this, REQUEST_CODE_GOOGLE_PLAY_ERROR_DIALOG);
		DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back dismisses the error dialog and finishes with RESULT_CANCELED, so the caller
				// hears about it as a cancel instead of getting no result.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					AbstractActivity.this.setResult(Activity.RESULT_CANCELED);
					AbstractActivity.this.finish();
					return true;
				}
				return false;
			}
		};
		d.setOnKeyListener(onKeyListener);
		return d;
	}
	
	/**
	 * Show Google Account list on screen.
	 */
	private void startPicker() {
		Log.i("RING", "Starting account picker.");
		// Only "com.google" accounts are listed, and the true argument makes the picker show even
		// when there is just one account.
		Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, true, null, null,
				null, null);
		startActivityForResult(intent, REQUEST_CODE_SELECT_ACCOUNT); // go to next onActivityResult
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("RING", "Got activity result.");
		switch (requestCode) {
			case REQUEST_CODE_SELECT_ACCOUNT:
				// RESULT_OK carries the account name under KEY_ACCOUNT_NAME; any result other than
				// OK or CANCELED is reported as RESULT_UNKNOWN_ERROR.
				if (resultCode == RESULT_OK) {
					// get account email account
					email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME); 
					// try to link Google Account
					LinkAccountTask linkAccountTask = new LinkAccountTask(email);
					linkAccountTask.execute((Void) null);
				} else if (resultCode == RESULT_CANCELED) {
					setResult(RESULT_CANCELED);
					finish();
				} else {
					setResult(RESULT_UNKNOWN_ERROR);
					finish();
				}
				break;
			case REQUEST_CODE_AUTHORIZE:
				// When consent is granted, linking is retried with the stored email; a cancel
				// reopens the picker so another account can be chosen; any other code is ignored.
				if (resultCode == RESULT_OK) {
					LinkAccountTask linkAccountTask = new LinkAccountTask(email);
					linkAccountTask.execute((Void) null);
				} else if (resultCode == RESULT_CANCELED) {
					startPicker();
				}
				break;
			case REQUEST_CODE_GOOGLE_PLAY_ERROR_DIALOG:
				// Play services is checked again whatever the dialog returned, because the user
				// may have installed or updated it from the dialog.
				Log.i("RING", "resultCode = " + resultCode);
				// Check that Google Play services is available
				int googlePlayAvailableCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		        // If Google Play services is available
		        if (googlePlayAvailableCode == ConnectionResult.SUCCESS) {
		        	startPicker();
		        } else {
		        	setResult(RESULT_GOOGLE_PLAY_NOT_INSTALLED);
		        	finish();
		        }
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void showProgress8(boolean show) {
		mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress13(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		mLoginStatusView.setVisibility(View.VISIBLE);
		// The view is made VISIBLE before the fade so that a fade-out also animates; the end
		// listener then sets the final visibility, making a faded-out view GONE.
		mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
					}
				});
	}

	private void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			showProgress13(show);
		} else {
			showProgress8(show);
		}
	}

	/**
	 * Its doInBackground runs off the UI thread, while onPreExecute, onPostExecute and onCancelled
	 * run on it and change the activity's result and progress view.
	 */
	public class LinkAccountTask extends AsyncTask<Void, Void, Boolean> {
		
		private String email;
		private boolean needAuth = false;
		private Intent authIntent;
		/**
		 * Exception caught in the background and read in onPostExecute to choose the result code.
		 */
		private Exception e;

		public LinkAccountTask(String email) {
			this.email = email;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Log.i("RING", "RING: Getting tokens for " + email);
				// Throws UserRecoverableAuthException when the user has not yet approved this
				// scope; that case is caught on its own below.
				final String token = GoogleAuthUtil.getToken(AbstractActivity.this, email,
						"oauth2:https://www.googleapis.com/auth/userinfo.email"); // got Access token!
				Log.d("RING", "Got token.");
				return doRequest(uuid, token, MigrationService.AccountType.GOOGLE);
			} catch (UserRecoverableAuthException e) {
				Log.i("RING", "Need Authorization");
				// The intent of the exception opens the consent screen; onPostExecute launches it
				// because needAuth is set.
				authIntent = e.getIntent();
				needAuth = true;
				return false;
			} catch (Exception e) {
				Log.e("RING", "Exception", e);
				this.e = e;
				return false;
			}
		}

		@Override
		protected void onPreExecute() {
			showProgress(true);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (success == null)
				return;
			showProgress(false);
			// needAuth comes before the success check: the consent screen is launched and the
			// activity stays open until REQUEST_CODE_AUTHORIZE returns.
			if (needAuth) {
				startActivityForResult(authIntent, REQUEST_CODE_AUTHORIZE); // go to next onActivityResult
			} else {
				if (success) {
					setResult(RESULT_OK);
				} else if (e != null && e instanceof APIException) {
					
					// The server's status text picks the code; for example "AddressIsNotVerified"
					// gives 10002, while a null or unknown text gives 10000.
					final String msg = ((APIException) e).msg;
					if (msg == null) {
						setResult(RESULT_UNKNOWN_ERROR);
					} else if ("AuthenticationFailed".equals(msg)) {
						setResult(RESULT_AUTHENTICATION_FAILED);
					} else if ("AddressIsNotVerified".equals(msg)) { 
						setResult(RESULT_ADDRESS_IS_NOT_VERIFIED);
					} else if ("NoLinkedAccountFound".equals(msg)) { 
						setResult(RESULT_NO_LINKED_ACCOUNT_FOUND);
					} else {
						setResult(RESULT_UNKNOWN_ERROR);
					}
					
				} else if (e != null && e instanceof IOException) {
					setResult(RESULT_NETWORK_ERROR);
				} else {
					setResult(RESULT_UNKNOWN_ERROR);
				}

				finish();
			}
		}

		@Override
		protected void onCancelled() {
			showProgress(false);
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	
	/**
	 * Called on the background thread with the activity's uuid and a fresh token. True means
	 * success; the declared exceptions are sorted into result codes by onPostExecute.
	 */
	public abstract boolean doRequest(String uuid, String token, MigrationService.AccountType accountType)
			throws IOException, JsonSyntaxException, ParseException, APIException;

}
