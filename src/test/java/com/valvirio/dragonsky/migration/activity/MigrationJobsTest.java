/*
 * Drives the link and migrate screens end to end under Robolectric against a local
 * MigrationServer. Before each test, a fake Play services package and a "com.google" authenticator
 * are installed, and the server is started on the port of the migration_server_url resource. Each
 * case adds accounts with tokens, starts a screen with a "uuid" extra, answers the account chooser
 * it opens, and polls the main looper until the screen finishes. It then reads the result code.
 * Links live only in that test's server instance, so a migrate case must first link in the same
 * test.
 */
package com.valvirio.dragonsky.migration.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;
import com.valvirio.dragonsky.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.MigrationServer;

@RunWith(RobolectricTestRunner.class)
public class MigrationJobsTest {

	/**
	 * account() stores each token under this scope, so the screens' token lookup only finds it if
	 * it asks for the same scope.
	 */
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.email";

	private Application app = RuntimeEnvironment.getApplication();
	private AccountManager am = AccountManager.get(app);
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// With this package present, the stub's availability check returns SUCCESS;
		// playServicesMissing removes it to reach the error dialog.
		shadowOf(app.getPackageManager()).installPackage(gms);
		// AccountManager only takes accounts of a type with a registered authenticator, so this
		// must come before any account() call.
		shadowOf(am).addAuthenticator("com.google");
		// Each start builds a new MigrationServer, so every test begins with no links.
		server = MigrationServer.start(Uri.parse(app.getString(R.string.migration_server_url)).getPort());
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void account(String name, String token) {
		Account account = new Account(name, "com.google");
		shadowOf(am).addAccount(account);
		// Without this token, the lookup falls back to a consent intent, as flowBranches shows.
		am.setAuthToken(account, SCOPE, token);
	}

	private Activity start(Class<? extends Activity> type, String uuid) {
		// By the end of setup() the screen has opened its account chooser for a result, which
		// answer() then picks up.
		return Robolectric.buildActivity(type, new Intent().putExtra("uuid", uuid)).setup().get();
	}

	/** Answers the screen's next started activity, then lets the background task finish. */
	private void answer(Activity activity, int resultCode, Intent data) throws InterruptedException {
		ShadowActivity shadow = shadowOf(activity);
		// This delivers the result to the screen as if the chooser or consent screen had returned
		// it.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
		// The loop waits up to about 5 s (500 × 10 ms). Each pass drains the main looper so the
		// work's posted results run. It stops early once the screen finishes or has started
		// another activity for a result, such as a consent screen.
		for (int i = 0; i < 500 && !activity.isFinishing() && shadow.peekNextStartedActivityForResult() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private int run(Class<? extends Activity> type, String uuid, String accountName) throws InterruptedException {
		Activity activity = start(type, uuid);
		answer(activity, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName));
		assertTrue(activity.isFinishing());
		// This is the code the screen passed to setResult before finishing.
		return shadowOf(activity).getResultCode();
	}

	@Test
	public void linkJob() throws Exception {
		account("player@example.com", "token-1");
		assertEquals(Activity.RESULT_OK, run(LinkAccountActivity.class, "uuid-1", "player@example.com"));
	}

	@Test
	public void migrateJob() throws Exception {
		account("player@example.com", "token-1");
		account("stranger@example.com", "token-2");
		run(LinkAccountActivity.class, "uuid-1", "player@example.com");
		// This migrate succeeds because token-1 was linked just above in this test's server.
		assertEquals(Activity.RESULT_OK, run(MigrateAccountActivity.class, "uuid-2", "player@example.com"));
		// token-2 was never linked, so the server answers NoLinkedAccountFound and the screen maps
		// that to this code.
		assertEquals(AbstractActivity.RESULT_NO_LINKED_ACCOUNT_FOUND,
				run(MigrateAccountActivity.class, "uuid-3", "stranger@example.com"));
	}

	@Test
	public void flowBranches() throws Exception {
		// A screen started without the "uuid" extra fails during setup.
		assertThrows(IllegalArgumentException.class,
				() -> Robolectric.buildActivity(LinkAccountActivity.class, new Intent()).setup());

		Activity cancelled = start(LinkAccountActivity.class, "uuid-1");
		// Cancelling the chooser ends the screen with RESULT_CANCELED and sends no request.
		answer(cancelled, Activity.RESULT_CANCELED, null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

		// No token yet: the consent screen is shown, and its OK retries the token fetch.
		Activity consent = start(LinkAccountActivity.class, "uuid-1");
		answer(consent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "new@example.com"));
		// The account and token are added only after the consent screen opens, so the retry after
		// consent finds token-3.
		account("new@example.com", "token-3");
		answer(consent, Activity.RESULT_OK, null);
		assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());

		server.stop(0);
		// The account and token are still in place, so only the server call fails; the refused
		// connection maps to RESULT_NETWORK_ERROR.
		assertEquals(AbstractActivity.RESULT_NETWORK_ERROR, run(LinkAccountActivity.class, "uuid-1", "new@example.com"));
	}

	@Test
	public void playServicesMissing() throws Exception {
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
		Activity activity = start(LinkAccountActivity.class, "uuid-1");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The Install button opens the store page for a result, and answering that with
		// RESULT_CANCELED ends the screen with RESULT_GOOGLE_PLAY_NOT_INSTALLED.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		answer(activity, Activity.RESULT_CANCELED, null);
		assertEquals(AbstractActivity.RESULT_GOOGLE_PLAY_NOT_INSTALLED, shadowOf(activity).getResultCode());

		Activity back = start(LinkAccountActivity.class, "uuid-1");
		// Back on the error dialog closes the screen at once with RESULT_CANCELED; no store page
		// is opened.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(back.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
	}
}
