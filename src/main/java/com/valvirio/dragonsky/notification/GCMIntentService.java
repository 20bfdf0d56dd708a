/*
 * Handles GCM intents handed over by GCMReceiver. For a regular message with a non-empty "message"
 * extra, it posts a notification that opens DragonSky with "remoteNotification" set to true and
 * the push "id". Send-error, deleted, other-type or extra-less intents post nothing. Every path
 * ends in completeWakefulIntent, so the receiver's wakeful hold is released even when nothing is
 * shown.
 */
package com.valvirio.dragonsky.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.valvirio.dragonsky.DragonSky;
import com.valvirio.dragonsky.R;

/**
 * The receiver of Remote push notification
 * 
 */
public class GCMIntentService extends IntentService {

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (extras != null && !extras.isEmpty() && !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)
				&& !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				String message = extras.getString("message");
				if (message != null && !message.isEmpty()) {
					String pushId = extras.getString("id");
					// A missing id becomes "", whose hashCode is 0, so all pushes without an id
					// share one PendingIntent.
					if (pushId != null) {
						sendNotification(message, pushId);
					} else {
						sendNotification(message, "");
					}
				}
			}
		}
		GCMReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg, String pushId) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Intent intent = new Intent(this, DragonSky.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("remoteNotification", true);
		bundle.putString("pushId", pushId);
		intent.putExtras(bundle);

		// The request code follows the pushId, so each push id keeps its own PendingIntent and an
		// older notification still opens with its own pushId.
		PendingIntent contentIntent = PendingIntent.getActivity(this, pushId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String appNameString = getString(R.string.app_name);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon).setTicker(appNameString)
				.setContentTitle(appNameString).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg);

		builder.setContentIntent(contentIntent);
		// The message text is the tag and the id is fixed at 1, so a push with the same text
		// replaces the earlier notification, while different texts each get their own.
		notificationManager.notify(msg, 1, builder.build());
	}
}
