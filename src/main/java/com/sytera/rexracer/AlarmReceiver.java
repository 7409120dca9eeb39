package com.sytera.rexracer;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

	@SuppressLint("NewApi")
	public void generateLocalNotification(String title, String message, long delayMilliseconds, Context context, int ident)
	{
		Log.w("ALARM", "alarm being set with delay: "+delayMilliseconds);

		Intent intent = new Intent(AVUnityActivity.CurrentInstance, AlarmReceiver.class);
		intent.putExtra("ident", ident);

		SharedPreferences settings = context.getSharedPreferences("notifs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("title" + ident, title);
		editor.putString("message" + ident, message);
		editor.commit();

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, ident, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		long timeToShow = System.currentTimeMillis() + delayMilliseconds;

		alarmManager.set(AlarmManager.RTC_WAKEUP, timeToShow, alarmIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.w("ALARM", "alarm being received");
		showNotification(context, intent.getIntExtra("ident", 0));		

	}

	@SuppressLint("NewApi")
	private void showNotification(Context context, int ident)
	{
		SharedPreferences settings = context.getSharedPreferences("notifs", Context.MODE_PRIVATE);


		String title = settings.getString("title" + ident, "Come Back!");
		String message = settings.getString("message" + ident, "You've been gone for a while. Have you forgotten about us?");

		Resources resources = context.getResources();

		int iconId = resources.getIdentifier("ic_notification", "drawable", context.getPackageName());

		Intent notificationIntent = new Intent(context, AVUnityActivity.class);

		PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);


		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context)
		.setAutoCancel(true)
		.setContentTitle(title)
		.setSmallIcon(iconId)
		.setWhen(System.currentTimeMillis())
		.setContentText(message);

		mBuilder.setContentIntent(pIntent);
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder.setSound(notification);


		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notif = mBuilder.build();


		notif.vibrate = new long[] {500, 200, 200, 500};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			notif.priority = Notification.PRIORITY_HIGH; 
		mNotificationManager.notify(100, notif);

	}




}
