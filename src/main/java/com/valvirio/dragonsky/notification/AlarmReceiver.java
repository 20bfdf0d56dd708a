/*
 * Posts a local notification when the alarm broadcast arrives, using the extras "Title",
 * "Content", "Ticker" and "RequestCode"; tapping it opens DragonSky. RequestCode, which defaults
 * to 0, is the notification id, so a second alarm with the same code replaces the first
 * notification. The notification is built in one of three ways depending on the API level.
 */
package com.valvirio.dragonsky.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.valvirio.dragonsky.DragonSky;
import com.valvirio.dragonsky.R;

/**
 * The receiver of Alarm
 * 
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The broadcast must carry extras; if getExtras returns null, the getString call below
		// throws.
		Bundle bundle = intent.getExtras();
		String titleString = bundle.getString("Title");
		String contentString = bundle.getString("Content");
		String tickerText = bundle.getString("Ticker");
		int notificationId = bundle.getInt("RequestCode", 0);

		Intent launchIntent = new Intent(context, DragonSky.class);
		// Request code 0 and no flags, so every alarm notification uses the same launch
		// PendingIntent with no extras.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
		Notification notice = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			notice = new Notification();
			notice.tickerText = tickerText;
			notice.icon = R.drawable.icon;
			notice.setLatestEventInfo(context, titleString, contentString, pIntent);
		} else {
			Notification.Builder builder = new Notification.Builder(context).setContentTitle(titleString).setTicker(tickerText)
					.setContentText(contentString).setSmallIcon(R.drawable.icon).setContentIntent(pIntent);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				notice = builder.getNotification(); // API 11-15
			} else {
				notice = builder.build(); // API 16+
			}
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notificationId, notice);
	}
}
