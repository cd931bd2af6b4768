/*
 * Turns a reminder alarm broadcast into a system notification. The intent carries a Gson-encoded
 * EpisodeHolder. When that decodes and has episode info, the title, text and expanded text are
 * built from the program name, its channel name and its start time. Otherwise default strings are
 * used. Tapping the notification opens HomeActivity with its parent back stack. On Android O and
 * later, a high-importance notification channel is created first so that the notification has a
 * channel to post to.
 */
package net.evvotec.app.dopa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.evvotec.lib.media.util.EpisodeHolder;
import net.evvotec.util.Utils;

public class ReminderAlarmReceiver extends BroadcastReceiver {
	public static final String TAG = "ReminderAlarmReceiver";

	public ReminderAlarmReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Dates inside the JSON are parsed with the pattern yyyy-MM-dd HH:mm:ss.
		Gson gson = new GsonBuilder()
				.setDateFormat("yyyy-MM-dd HH:mm:ss")
				.create();
		String jg = intent.getStringExtra("net.evvotec.app.dopa.EPISODE_HOLDER");

		EpisodeHolder remindProgram = null;
		try {
			// A missing extra or any parse error leaves remindProgram null, and the default title
			// and text below are used.
			remindProgram = gson.fromJson(jg, EpisodeHolder.class);
		} catch (Exception ignored) {}

		String sTitle = context.getString(R.string.title_reminder_notify_default_title);
		String sText = context.getString(R.string.title_reminder_notify_default_text);

		// This value is both the PendingIntent request code and the notification id. It stays 0
		// when there is no usable episode info.
		int contentIntentId = 0;
		String reminderRef = "";

		if (remindProgram != null && remindProgram.hasEpisodeInfo()) {
			EpisodeHolder eph = Globals.getChannelHolder(remindProgram.idCh);
			// An unknown channel id gives a single space as the name, so the reference text still
			// reads in the same order.
			String channelName = (eph == null ? " " : eph.chName);

			// Using the favorite id gives each favorite its own notification slot. A second alarm
			// for the same favorite replaces the one already shown.
			contentIntentId = remindProgram.favID;
			sTitle = context.getString(R.string.title_reminder_notify_for_program) + " " + remindProgram.pgName;
			sText = remindProgram.pgName + " " + context.getString(R.string.title_reminder_notify_will_onair);
			reminderRef = context.getString(R.string.title_reminder_notify_channel) + " " +
					channelName + " " +
					context.getString(R.string.title_reminder_notify_time) + " " +
					Utils.formatTime(remindProgram.dtStart);
		}

		// callback intent for notification
		Intent mainIntent = new Intent(context, HomeActivity.class);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(HomeActivity.class);
		stackBuilder.addNextIntent(mainIntent);

		// FLAG_UPDATE_CURRENT lets a pending intent with the same request code be reused with the
		// new intent's extras.
		PendingIntent pending = stackBuilder.getPendingIntent(contentIntentId, PendingIntent.FLAG_UPDATE_CURRENT);

		// Initial defaults

		long[] mVibratePattern = new long[]{ 100, 400, 100, 400};
		Uri defaultRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Bitmap bLargeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// From API 26 a notification needs a channel. The builder below posts to the same channel
		// id. Any failure here is only logged, and the notification is still built.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			try{
				String NOTIFICATION_CHANNEL_NAME = context.getString(R.string.title_reminder_notify_default_title);
				NotificationChannel mChannel = new NotificationChannel("loox_reminder_channel",
						NOTIFICATION_CHANNEL_NAME,
						NotificationManager.IMPORTANCE_HIGH);
				// Configure the notification channel.
				mChannel.enableLights(true);
				mChannel.setLightColor(Color.GREEN);
				mChannel.enableVibration(true);
				mChannel.setVibrationPattern(mVibratePattern);
				mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				if (mNotificationManager != null) {
					mNotificationManager.createNotificationChannel(mChannel);
				}

			} catch (Exception e){
				Log.e(TAG, "sendReminderNotification " + e.getMessage() );
			}
		}

		// The vibration pattern starts after 100 ms and then alternates 400 ms on, 100 ms off, 400
		// ms on. The light blinks 800 ms on and 2400 ms off. The notification is removed after 12
		// hours if nobody dismisses it.
		Notification mNotificationBuilder = new NotificationCompat.Builder(context, "loox_reminder_channel")
				.setAutoCancel(true)
				.setTicker(sTitle)
				.setSound(defaultRingtone)
				.setVibrate(mVibratePattern)
				.setLights(Color.GREEN, 800, 2400)
				.setContentIntent(pending)
				.setContentTitle(sTitle)
				.setTimeoutAfter(43200000 ) // 1000 * 60 * 60 * 12 = 43200000 mils.
				.setSubText(sText)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(reminderRef))
				// Set the "Small" icon for the notification in the status bar.
				.setSmallIcon(R.drawable.icon_notify_reminder)
				// Set the "Large" icon for the notification in the shade.
				.setLargeIcon(bLargeIcon)
				// Set the notification color
				.setColor(Color.DKGRAY)
				.setCategory(Notification.CATEGORY_REMINDER)
				.build();

		if (mNotificationManager != null) {
			// Posting with the same id as an earlier reminder replaces that reminder instead of
			// adding a new one.
			mNotificationManager.notify(contentIntentId, mNotificationBuilder);
		}

	}//onReceive

}
