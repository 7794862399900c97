/*
 * Handles incoming push messages: it reads the data map's "action" value, turns a recognised
 * action into an internal code, and for "show_message" posts a notification built from the "title"
 * and "message" values. Any other action reaches the default branch and does nothing. Every
 * exception is caught and printed, so a malformed message only logs a stack trace.
 */
package com.lorrilia.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.lorrilia.techanywhere.R;
import com.lorrilia.techanywhere.TechAnywhereDroid;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class NewDBFirebaseId extends FirebaseMessagingService
{

	@Override
	public void onNewToken(String s){ super.onNewToken(s); }

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		try
		{
			Map<String, String> params = remoteMessage.getData();
			String action = params.get("action");

			int code = -1;
			// A null action makes this string switch throw a NullPointerException, which the outer
			// catch absorbs.
			switch(action)
			{
				case "show_message":
					code = 0;
					break;
			}

			switch(code)
			{
				case 0:

					String title = params.get("title");
					String messageInfo = params.get("message");
					// The id comes from the app-wide counter in TechAnywhereDroid, and notify
					// replaces any notification already shown under the same id.
					int notificationId = TechAnywhereDroid.getNextNotificationId();

					Notification notification =
							new NotificationCompat.Builder(this, "techanywhere_default_channel")
							.setSmallIcon(R.drawable.tech_notification)
							.setColor(getResources().getColor(R.color.LORRILIA_BLUE))
							.setContentTitle(title)
							.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(messageInfo))
							.build();

					NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					manager.notify(notificationId, notification);

					break;
				default:

					break;
			}
		}
		catch(Exception e){ e.printStackTrace(); }
	}
}
