/*
 * Checks GCMIntentService against a local GameServer. Each test instance starts its own server on
 * a free port, and @After stops it. deliver starts the service with an intent and idles the worker
 * loopers so handling finishes synchronously. push sends a RECEIVE intent with icon and image URLs
 * on the server and returns every notification posted. logged scans the "GCM" log tag for an exact
 * message. The tests cover the token upload and the Unity notice, the big-picture push and its
 * six-hour repeat limit, the cases that show nothing, and the logged error and unregistration.
 */
package com.sytera.rexracer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import gameserver.GameServer;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final GameServer server;

	public PushNotificationTest() throws Exception {
		// JUnit makes a new instance for each test, so every test gets a fresh server whose ids
		// restart at "push-1".
		server = new GameServer(0, new File("src/main/res/drawable"));
	}

	@After
	public void stop() {
		server.stop();
	}

	private void deliver(Intent intent) {
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		// IntentService runs onHandleIntent on its own looper, so non-main loopers are idled to
		// finish the work before the assertions run.
		for (Looper l : ShadowLooper.getAllLoopers())
			if (l != Looper.getMainLooper())
				shadowOf(l).idle();
	}

	private List<Notification> push(String url, String icon) {
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "New race").putExtra("message", "Try it")
				.putExtra("url", url).putExtra("icon", server.url() + icon).putExtra("img", server.url() + "ic_notification.png"));
		// Returns every notification posted so far, so an empty list means the push was dropped.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GCM"))
			if (item.msg.equals(text))
				return true;
		return false;
	}

	@Test
	public void registrationSendsTokenToServerAndTellsUnity() {
		context.getSharedPreferences("Server", Context.MODE_PRIVATE).edit().putString("deviceKey", "dev 1").commit();
		GCMIntentService.serverUrl = server.url();
		// The token holds +, /, = and &, which the form body must encode; unencoded, & would split
		// the field in GameServer and + would decode to a space.
		String token = "APA91b+a/b=c&d";
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", token));
		assertEquals("dev 1", server.deviceKeys.get(token));
		// GameServer numbers ids from ids.size() + 1, so the first token on a new server is
		// answered with "push-1".
		assertEquals("push-1", context.getSharedPreferences("gcm", Context.MODE_PRIVATE).getString("id", null));
		// This string is what the UnityPlayer stub logs as GameObject.Method(message).
		assertEquals("PushNotifications.GcmidRegistered(" + token + ")", ShadowLog.getLogsForTag("Unity").get(0).msg);
	}

	@Test
	public void pushMessageShowsBigPictureOnceEverySixHours() {
		// The big-picture push is tested with external storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		List<Notification> shown = push("com.other.game", "ic_notif.png");
		assertEquals(1, shown.size());
		Notification notif = shown.get(0);
		assertEquals("New race", notif.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Try it", notif.extras.getString(Notification.EXTRA_TEXT));
		assertNotNull(notif.extras.get(Notification.EXTRA_PICTURE));
		assertEquals(context.getResources().getIdentifier("ic_notif", "drawable", context.getPackageName()), notif.getSmallIcon().getResId());
		// The url extra is taken as a package name and opened as a market details link.
		assertEquals("market://details?id=com.other.game", shadowOf(notif.contentIntent).getSavedIntent().getDataString());

		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		assertTrue(push("com.other.game", "ic_notif.png").isEmpty());
	}

	@Test
	public void pushForInstalledAppOrMissingIconShowsNothing() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A push whose url is this app's own installed package shows nothing.
		assertTrue(push(context.getPackageName(), "ic_notif.png").isEmpty());
		// GameServer answers 404 for a file that is not in the drawable folder, so the icon cannot
		// load and the push is dropped with a log line.
		assertTrue(push("com.other.game", "missing.png").isEmpty());
		assertTrue(logged("Icon image is null using link: " + server.url() + "missing.png"));
	}

	@Test
	public void errorsAndUnregistrationAreLogged() {
		// An error extra with no registration_id reaches onError.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertTrue(logged("An error occurred"));
		// An unregistered extra with no registration_id reaches onUnregistered.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", context.getPackageName()));
		assertTrue(logged("Unregisted."));
	}
}
