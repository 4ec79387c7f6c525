/*
 * Exercises local notifications and push registration in a Robolectric app. Scheduling writes a
 * timestamp log and an RTC_WAKEUP alarm; firing the alarm starts the notification service through
 * a receiver, and that service posts the notification. Each test starts the game first, then
 * drives iglNotificationService's static calls and checks alarms, posted notifications, the log
 * file and shared preferences. Robolectric records started services without running them, so
 * runStartedService runs the service by hand after each broadcast.
 */
package com.evrevel.igl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evrevel.Knights.Knights;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Local notifications and push registration. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	private Application app;
	private Knights knights;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void start() throws Exception {
		knights = Game.start().get();
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Services started while the game launched would otherwise be the first ones
		// getNextStartedService returns, and a test would check the wrong intent.
		shadowOf(app).clearStartedServices();
	}

	/** Runs the service that the receiver started for a broadcast, as Android does, until done. */
	private void runStartedService(BooleanSupplier done) throws Exception {
		Game.idle();
		// getNextStartedService pops the oldest recorded start, so each call consumes one, and the
		// idle above must have delivered the broadcast for it to be there.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(iglNotificationService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records startService, so the service is built from the same intent and
		// started with flags 0 and start id 1.
		Robolectric.buildService(iglNotificationService.class, started).create().startCommand(0, 1);
		// The work may finish after startCommand returns, so the caller's condition is polled
		// rather than checked once.
		Game.waitFor(done);
	}

	private List<Integer> loggedTimeStamps() throws Exception {
		List<Integer> stamps = new ArrayList<Integer>();
		File log = new File(knights.getFilesDir(), "local_notify.txt");
		if (log.exists()) {
			try (DataInputStream in = new DataInputStream(new FileInputStream(log))) {
				// Reads one 4-byte big-endian int per stamp until no bytes are left; a missing
				// file gives an empty list rather than an error.
				while (in.available() > 0) {
					stamps.add(in.readInt());
				}
			}
		}
		return stamps;
	}

	@Test
	public void aScheduledNotificationShowsWhenItsAlarmFires() throws Exception {
		// Seconds since the epoch, one hour ahead, so the alarm can't come due while the test
		// runs.
		int at = (int) (System.currentTimeMillis() / 1000) + 3600;
		iglNotificationService.ScheduleLocalNotification(at, "Your troops are ready");
		assertEquals(List.of(at), loggedTimeStamps());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The multiplication is done as a long, because at times 1000 in int arithmetic overflows
		// for any current epoch second.
		assertEquals(at * 1000L, alarm.getTriggerAtMs());

		// Sending the alarm's PendingIntent plays the alarm firing; the broadcast it carries
		// starts the service that runStartedService then runs.
		alarm.operation.send();
		runStartedService(() -> shadowOf(notifications).size() > 0);
		// The notification is posted with the scheduled time in seconds as its id.
		Notification shown = shadowOf(notifications).getNotification(at);
		assertEquals("Knights", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your troops are ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(at * 1000L, shown.when);
		// Tapping the notification must open the Knights activity.
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(Knights.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void cancellingRemovesAlarmsNotificationsAndLogs() throws Exception {
		int at = (int) (System.currentTimeMillis() / 1000) + 3600;
		iglNotificationService.ScheduleLocalNotification(at, "one");
		iglNotificationService.ScheduleLocalNotification(at + 60, "two");
		iglNotificationService.ScheduleLocalNotification(at + 120, "three");
		// Cancelling the middle time leaves the other two stamps in their original order and
		// leaves two alarms.
		iglNotificationService.CancelLocalNotification(at + 60);
		assertEquals(List.of(at, at + 120), loggedTimeStamps());
		assertEquals(2, alarms.getScheduledAlarms().size());
		// The alarm at index 0 is the earliest one, at at times 1000 ms.
		assertEquals(at * 1000L, alarms.getScheduledAlarms().get(0).getTriggerAtMs());

		// The per-kind JSON files are checked here too: a written object reads back as a map of
		// doubles, and deleteFile empties it.
		iglNotificationService.writeJSON(iglNotificationService.NOTIF_QUEST, knights, new JSONObject().put("quest", 42.5));
		Map<String, Double> log = iglNotificationService.getLog(iglNotificationService.NOTIF_QUEST, knights);
		assertEquals(Map.of("quest", 42.5), log);
		iglNotificationService.deleteFile(iglNotificationService.NOTIF_QUEST, knights);
		assertTrue(iglNotificationService.getLog(iglNotificationService.NOTIF_QUEST, knights).isEmpty());
		// This gives the cancel-all a daily-gift file, which must read back as an empty string
		// afterwards.
		iglNotificationService.writeJSON(iglNotificationService.NOTIF_DAILYGIFT, knights, new JSONObject().put("gift", 1));

		// Cancel-all clears every alarm and the stamp log, and it empties the daily-gift file.
		iglNotificationService.CancelAllLocalNotifications();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(loggedTimeStamps().isEmpty());
		assertEquals("", iglNotificationService.readJSON(iglNotificationService.NOTIF_DAILYGIFT, knights));
	}

	@Test
	public void pushRegistrationIsRequestedAndItsResultStored() throws Exception {
		// The int 1234 is passed as the sender and comes back as the string extra "1234" on the
		// register intent.
		iglNotificationService.RegisterForPushNotifications(1234);
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals("1234", register.getStringExtra("sender"));
		// Registration counts as requested at once, before any registration result arrives.
		assertTrue(iglNotificationService.IsRegisterdForPushNotifications());

		final SharedPreferences push = knights.getSharedPreferences("push_notifications", Context.MODE_PRIVATE);
		// The result may come to a process where only the service runs, before the activity's init.
		Field mainContext = iglNotificationService.class.getDeclaredField("m_mainContext");
		mainContext.setAccessible(true);
		// The field is static, so the target object is null; clearing it makes the receiver and
		// service work without the activity's context.
		mainContext.set(null, null);
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		// A registration id in the result is stored in the push_notifications preferences, with
		// registered set to true.
		runStartedService(() -> "reg-1".equals(push.getString("registration_id", null)));
		assertTrue(push.getBoolean("registered", false));
		// An unregistered extra in the same broadcast action sets registered back to false.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "com.evrevel.Knights"));
		runStartedService(() -> !push.getBoolean("registered", true));
		// The activity context is put back before the unregister call.
		mainContext.set(null, knights);

		iglNotificationService.UnRegisterForPushNotifications();
		Intent unregister = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", unregister.getAction());
		assertEquals("com.google.android.gsf", unregister.getPackage());
		// Unregistering clears the registered state at once, without waiting for a result
		// broadcast.
		assertFalse(iglNotificationService.IsRegisterdForPushNotifications());
	}
}
