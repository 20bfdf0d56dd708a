/*
 * Checks both ways a notification is posted, and that each one opens DragonSky. Alarm broadcasts
 * to AlarmReceiver post under the id from their "RequestCode" extra. Push broadcasts go through
 * GCMReceiver to GCMIntentService, which posts under the message text as tag with id 1. The
 * service must also release the wake lock that the receiver took.
 */
package com.valvirio.dragonsky.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.valvirio.dragonsky.DragonSky;
import com.valvirio.dragonsky.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

	private Application app = RuntimeEnvironment.getApplication();
	private ShadowNotificationManager notifications = shadowOf(
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	private static String text(Notification n, String key) {
		// getCharSequence gives null for a missing key, so a missing title or text fails here with
		// an exception rather than an assertion.
		return n.extras.getCharSequence(key).toString();
	}

	private static Intent opened(Notification n) {
		// The saved intent is the one the PendingIntent wraps, that is, what tapping the
		// notification would start.
		Intent intent = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DragonSky.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void alarmJob() throws Exception {
		Intent alarm = new Intent(app, AlarmReceiver.class).putExtra("Title", "Dragons").putExtra("Content", "Eggs hatched")
				.putExtra("Ticker", "Hatched!").putExtra("RequestCode", 7);
		PendingIntent.getBroadcast(app, 7, alarm, 0).send();
		// This broadcast has no RequestCode extra, and its notification appears under id 0, so a
		// missing code falls back to 0.
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("Title", "Again"));
		// Broadcasts are delivered only when the main looper runs, so nothing is posted before
		// this idle().
		shadowOf(Looper.getMainLooper()).idle();

		Notification n = notifications.getNotification(7);
		assertEquals("Dragons", text(n, Notification.EXTRA_TITLE));
		assertEquals("Eggs hatched", text(n, Notification.EXTRA_TEXT));
		assertEquals("Hatched!", n.tickerText.toString());
		opened(n);
		assertEquals("Again", text(notifications.getNotification(0), Notification.EXTRA_TITLE));
	}

	/** Sends a push broadcast and runs the service that GCMReceiver started for it. */
	private void push(Intent intent) {
		// This action is set so the broadcast reaches GCMReceiver, which redirects the same intent
		// to GCMIntentService.
		app.sendBroadcast(intent.setAction("com.google.android.c2dm.intent.RECEIVE"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		// handleIntent runs the service's work synchronously. The lock held by startWakefulService
		// must be released by then, or the next assertion fails.
		Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
		assertFalse(wakeLock.isHeld());
	}

	@Test
	public void pushJob() {
		push(new Intent().putExtra("message", "A dragon visits").putExtra("id", "42"));
		// Pushes are keyed by message text with a fixed id of 1, so pushes with different messages
		// each keep their own notification.
		Notification n = notifications.getNotification("A dragon visits", 1);
		assertEquals(app.getString(R.string.app_name), text(n, Notification.EXTRA_TITLE));
		assertEquals("A dragon visits", text(n, Notification.EXTRA_BIG_TEXT));
		Intent intent = opened(n);
		assertTrue(intent.getBooleanExtra("remoteNotification", false));
		assertEquals("42", intent.getStringExtra("pushId"));

		push(new Intent().putExtra("message", "No id"));
		// A push without "id" still gets a "pushId" extra, set to the empty string rather than
		// null.
		assertEquals("", opened(notifications.getNotification("No id", 1)).getStringExtra("pushId"));
		// The first notification still carries "42", so the second push did not overwrite its
		// intent's extras.
		assertEquals("42", opened(notifications.getNotification("A dragon visits", 1)).getStringExtra("pushId"));
	}

	@Test
	public void pushBranchesPostNothing() {
		push(new Intent().putExtra("message", ""));
		push(new Intent().putExtra("message", "lost").putExtra("message_type", "send_error"));
		push(new Intent().putExtra("message", "gone").putExtra("message_type", "deleted_messages"));
		Robolectric.buildIntentService(GCMIntentService.class, new Intent(app, GCMIntentService.class)).create().handleIntent();
		// An empty message, the send_error and deleted_messages types, and an intent with no
		// extras each post nothing.
		assertEquals(0, notifications.size());
	}
}
