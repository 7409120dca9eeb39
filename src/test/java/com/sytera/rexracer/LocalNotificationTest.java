/*
 * Checks local notifications under Robolectric. schedule launches AVUnityActivity and asks
 * AlarmReceiver for a one-minute alarm, then takes the alarm the shadow AlarmManager reports next.
 * fire sends that alarm's PendingIntent, idles the main looper so the broadcast reaches
 * AlarmReceiver, and reads notification id 100. The tests expect the title and message to be saved
 * under the ident, a wakeup alarm aimed at AlarmReceiver, a notification with fixed sound,
 * vibration and priority, and fallback text when nothing was saved.
 */
package com.sytera.rexracer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void launchMakesActivityCurrentInstance() {
		AVUnityActivity activity = Robolectric.buildActivity(AVUnityActivity.class).setup().get();
		assertSame(activity, AVUnityActivity.CurrentInstance);
	}

	/**
	 * The activity is launched first so CurrentInstance is set, as it is when the game schedules
	 * from a running activity.
	 */
	private ScheduledAlarm schedule(String title, String message, int ident) {
		Robolectric.buildActivity(AVUnityActivity.class).setup();
		// 60000 ms is one minute; the ident becomes part of the saved preference keys.
		new AlarmReceiver().generateLocalNotification(title, message, 60000, context, ident);
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	private Notification fire(ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// Local notifications are always looked up under id 100, whatever the ident.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
	}

	@Test
	public void scheduleSavesTextAndSetsWakeupAlarm() {
		// now is read before scheduling, so triggerAtTime should land near now + 60000, for
		// example 1,060,000 when now is 1,000,000.
		long now = System.currentTimeMillis();
		ScheduledAlarm alarm = schedule("Race!", "Your car is ready", 7);
		// The keys are "title" and "message" with the ident appended, in the "notifs" preferences.
		assertEquals("Race!", context.getSharedPreferences("notifs", Context.MODE_PRIVATE).getString("title7", null));
		assertEquals("Your car is ready", context.getSharedPreferences("notifs", Context.MODE_PRIVATE).getString("message7", null));
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// A 5-second tolerance absorbs the time spent between reading now and scheduling.
		assertTrue(Math.abs(alarm.triggerAtTime - now - 60000) < 5000);
		// The alarm must broadcast to AlarmReceiver, which is what fire relies on.
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void firedAlarmShowsSavedNotification() throws Exception {
		ScheduledAlarm first = schedule("Race!", "Your car is ready", 7);
		// A second schedule under ident 8 must not change what ident 7's alarm shows.
		schedule("Shop", "New parts", 8);
		Notification notif = fire(first);
		assertEquals("Race!", notif.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your car is ready", notif.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName()), notif.getSmallIcon().getResId());
		// getIdentifier returns 0 for an unknown name, so without this check the equality above
		// could pass with two zeros.
		assertNotEquals(0, notif.getSmallIcon().getResId());
		assertEquals(Notification.PRIORITY_HIGH, notif.priority);
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notif.sound);
		// The vibration pattern is on 500 ms, off 200, on 200, off 500.
		assertArrayEquals(new long[] {500, 200, 200, 500}, notif.vibrate);
		assertEquals(AVUnityActivity.class.getName(), shadowOf(notif.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void nothingSavedShowsComeBackDefaults() throws Exception {
		// An empty Intent with nothing saved must fall back to the built-in "Come Back!" text.
		new AlarmReceiver().onReceive(context, new Intent());
		Notification notif = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
		assertEquals("Come Back!", notif.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("You've been gone for a while. Have you forgotten about us?", notif.extras.getString(Notification.EXTRA_TEXT));
	}
}
