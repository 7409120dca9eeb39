/*
 * Runs the app's notification flow end to end under Robolectric and prints each outcome instead of
 * asserting it. It launches AVUnityActivity, schedules a local notification through AlarmReceiver
 * and fires it, then feeds GCMIntentService a registration intent and a push intent through
 * deliver. A local GameServer takes the token and hosts the icon images. print reads notifications
 * by id: 100 for the local one and 101 for the push.
 */
package com.sytera.rexracer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import gameserver.GameServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

// Example: plays the hosts' parts (Android, the Unity game, GCM, the game's server) and prints what the app does.
// Run: mvn -q test -Dtest=HostExample
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	private final Context context = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void run() throws Exception {
		// Sends Robolectric's captured log lines, including the Unity messages, to the console so
		// the run shows them.
		ShadowLog.stream = System.out;
		// Port 0 lets the system pick a free port, and the drawable folder makes icon URLs resolve
		// to the app's own images.
		GameServer server = new GameServer(0, new File("src/main/res/drawable"));

		// Android launches the game.
		Robolectric.buildActivity(AVUnityActivity.class).setup();

		// The game (Unity) sets up push and asks for a "come back" notification in an hour.
		GCMIntentService.senderId = "123456789012";
		// Registration posts to this URL, which is why the server's deviceKeys map is filled
		// afterwards.
		GCMIntentService.serverUrl = server.url();
		// The registration upload is expected to carry this deviceKey next to the token.
		context.getSharedPreferences("Server", Context.MODE_PRIVATE).edit().putString("deviceKey", "device-42").commit();
		// 60 * 60 * 1000 = 3,600,000 ms, which is one hour; 1 is the ident under which the text is
		// saved.
		new AlarmReceiver().generateLocalNotification("Your car is ready", "Come back and race!", 60 * 60 * 1000, context, 1);

		// Android fires the alarm.
		shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		// Sending the PendingIntent only queues the broadcast, so the main looper must idle before
		// AlarmReceiver posts the notification.
		shadowOf(Looper.getMainLooper()).idle();
		print("Local notification", shadowOf(notifications).getNotification(100));

		// GCM hands over a registration id.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91b-example-token"));
		System.out.println("Server received token->deviceKey: " + server.deviceKeys);
		// With a fresh GameServer the first token gets the id "push-1".
		System.out.println("Saved server answer (prefs gcm, id): " + context.getSharedPreferences("gcm", Context.MODE_PRIVATE).getString("id", null));
		// get(0) reads the first Unity message, which here is the registration notice.
		System.out.println("Message to Unity: " + ShadowLog.getLogsForTag("Unity").get(0).msg);

		// GCM hands over a push promo whose images the server hosts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "New track!").putExtra("message", "Try our other game")
				.putExtra("url", "com.example.othergame").putExtra("icon", server.url() + "ic_notif.png").putExtra("img", server.url() + "ic_notification.png"));
		print("Push notification", shadowOf(notifications).getNotification(101));
		server.stop();
	}

	private static void deliver(Intent intent) {
		// startCommand queues the intent, and the IntentService handles it on its own worker
		// looper, so every looper other than the main one is idled to finish the work before
		// returning.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		for (Looper l : ShadowLooper.getAllLoopers())
			if (l != Looper.getMainLooper())
				shadowOf(l).idle();
	}

	private static void print(String what, Notification notif) {
		// toUri(0) renders the saved content intent, so the output shows which activity or market
		// link a tap would open.
		System.out.println(what + ": \"" + notif.extras.getString(Notification.EXTRA_TITLE) + "\" / \"" + notif.extras.getString(Notification.EXTRA_TEXT)
				+ "\"" + (notif.extras.containsKey(Notification.EXTRA_PICTURE) ? " with big picture" : "") + ", opens " + shadowOf(notif.contentIntent).getSavedIntent().toUri(0));
	}
}
