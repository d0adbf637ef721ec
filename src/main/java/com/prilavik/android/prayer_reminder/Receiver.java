/*
 * Turns an alarm broadcast into a status-bar notification. onReceive picks one of ten fixed
 * openers at random and appends the text carried in the intent's "request" extra, then posts the
 * result. Tapping the notification opens PrayerReminder with the combined text as "newRequest".
 */
package com.prilavik.android.prayer_reminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Random;

public class Receiver extends BroadcastReceiver {
	/**
	 * This number is both the notification id and the PendingIntent request code. The back end
	 * uses the same number for its alarm and to cancel the notification, so each new notification
	 * replaces the previous one.
	 */
	public static int PrayerNotificationNumber = 12345;

	public void onReceive(Context context, Intent intent) {
		try {
			String request = "";
			Random random = new Random();
			// nextInt(10) yields 0 to 9, so exactly one branch below always sets request.
			int messageGenerator = random.nextInt(10);
			if(messageGenerator == 0) {
				request = "Thank the Lord for something and ...";
			}
			else if(messageGenerator == 1) {
				request = "Please pray for the President and ...";
			}
			else if(messageGenerator == 2) {
				request = "Please pray for your governor and ...";
			}
			else if(messageGenerator == 3) {
				request = "Please pray for your senator and ...";
			}
			else if(messageGenerator == 4) {
				request = "Please pray for your local police and ...";
			}
			else if(messageGenerator == 5) {
				request = "Please pray for your local church and ...";
			}
			else if(messageGenerator == 6) {
				request = "Please pray for a missionary and ...";
			}
			else if(messageGenerator == 7) {
				request = "Please pray for those suffering for the sake of Jesus and ...";
			}
			else if(messageGenerator == 8) {
				request = "Please pray for families of martyrs and ...";
			}
			else if(messageGenerator == 9) {
				request = "Please pray for your pastor and ...";
			}

			// Without the extra, the notification shows only the opener.
			if(intent.getExtras() != null && intent.getExtras().containsKey("request"))
				request += "\n" + intent.getExtras().getString("request");
			Intent newIntent = new Intent(context, PrayerReminder.class);
			newIntent.putExtra("newRequest", request); // Sets the Activity to come
														// to the front
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
					| Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_SINGLE_TOP |
					Intent.FLAG_ACTIVITY_CLEAR_TOP);

			NotificationManager notificationManager =
					(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

					Notification notification = new Notification(R.drawable.icon,
							"Prayer Time", System.currentTimeMillis());
					// Hide the notification after its selected
					PendingIntent pendingIntent = PendingIntent.getActivity(context,
							PrayerNotificationNumber, newIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					notification.setLatestEventInfo(context, "Prayer Request Updated",
							request, pendingIntent);
					// AUTO_CANCEL removes the notification when tapped, and NO_CLEAR keeps it
					// through clear-all. ONLY_ALERT_ONCE stops sound and vibration from repeating
					// while it is still showing.
					notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE |
							Notification.FLAG_AUTO_CANCEL |
							Notification.FLAG_NO_CLEAR;
					notification.defaults =
							Notification.DEFAULT_ALL; // requires VIBRATE permission
					/*
					 * Sends the notification to the notification manager.
					 */
					notificationManager.notify(PrayerNotificationNumber, notification);                 
		}
		catch (Exception e) {
			// Any failure is only logged, so the broadcast ends quietly with no notification.
			e.printStackTrace();
		}
	}
}
