/*
 * Walks the notification plug-in through one game session and, after each step, prints the posted
 * notifications, the saved noti_info files and the pending alarms. The steps schedule entries,
 * fire the due alarms, cancel one id, simulate a reboot and cancel everything. A worker thread is
 * then crashed so the exception log can be printed. All state lives in Robolectric's application
 * context, its files directory and its shadow alarm manager.
 */
package com.unity3d.plugin.notimanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.pelnovex.JavaExceptionHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Plays the Unity game's part, and Android's, under Robolectric. Unity is not rebuilt; this
 * example calls the plug-in as a game would and prints what a person would see.
 * Run it with: mvn -B -q test -Dtest=NotiExample
 */
@RunWith(RobolectricTestRunner.class)
public class NotiExample {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	private final AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
	/**
	 * The shadow lets the example list scheduled alarms and fire them by hand.
	 */
	private final ShadowAlarmManager alarms = shadowOf(alarmManager);

	@Test
	public void run() throws Exception {
		// Android's runtime has a default handler before the game registers its own.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.out.println("runtime's handler: " + t.getName() + " ended by " + e));
		File log = new File(ctx.getFilesDir(), "java_exception.log");
		// The handler takes a directory and a bare file name, so the log ends up at exactly the
		// path read at the end.
		JavaExceptionHandler.registerExceptionHandler(ctx.getFilesDir().getAbsolutePath(), log.getName());

		// A delta of 0 makes this entry due at once, so it is the only alarm the firing step below
		// fires.
		NotiUtil.setNotification(ctx, game(1, "Daily reward", "Your chest is ready", 0));
		NotiUtil.setNotification(ctx, game(2, "Energy full", "Come back and play", 60 * 60 * 1000));
		// Adding under an id that already has an entry keeps that entry and schedules a second one
		// beside it.
		NotiUtil.addNotification(ctx, game(1, "Daily reward", "One more chest tomorrow", 24 * 60 * 60 * 1000));
		show("set id 1, set id 2 in an hour, add id 1 tomorrow");

		long now = System.currentTimeMillis();
		// Only alarms whose trigger time has passed are fired; the one-hour and one-day alarms
		// stay pending.
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (alarm.getTriggerAtMs() <= now)
				alarms.fireAlarm(alarm);
		// Firing only queues the broadcast, and running the main looper delivers it to the
		// receiver, which posts the notification.
		shadowOf(Looper.getMainLooper()).idle();
		show("the due alarms fire");

		NotiUtil.cancelNotificationById(ctx, 2);
		show("cancel id 2");

		// A reboot clears every alarm; the boot broadcast sets them again.
		alarmManager.cancelAll();
		// The boot receiver rebuilds the alarms from the noti_info files that are still saved.
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		show("reboot");

		NotiUtil.cancelAllNotification(ctx);
		show("cancel all");

		// The registered handler logs this crash and then hands it to the runtime handler set
		// above, which prints a line.
		Thread worker = new Thread(() -> { throw new IllegalStateException("save data is corrupt"); }, "worker");
		worker.start();
		worker.join();
		System.out.println("== an uncaught exception ends a worker thread; " + log.getName() + ":");
		System.out.println(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Builds the data a game would pass; convertToNotiTime turns the delay into the notiTime that
	 * the alarm triggers at.
	 */
	private static NotiData game(int id, String title, String message, long delta) {
		NotiData data = new NotiData();
		data.id = id;
		data.rid = android.R.drawable.ic_dialog_info;
		data.notiTitle = title;
		data.notiMessage = message;
		data.channelID = "game_events";
		data.channelName = "Game events";
		data.priority = Notification.PRIORITY_HIGH;
		data.targetClass = Activity.class;
		data.notiTime = NotiUtil.convertToNotiTime(delta);
		return data;
	}

	private void show(String step) {
		System.out.println("== " + step);
		for (StatusBarNotification sbn : nm.getActiveNotifications()) {
			Notification n = sbn.getNotification();
			System.out.println("  posted: id " + sbn.getId() + ", \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ "\", \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", channel " + n.getChannelId());
		}
		for (String name : ctx.getFilesDir().list())
			if (name.startsWith("noti_info"))
				System.out.println("  file:   " + name);
		// Request codes follow the file numbers, for example 1001 for the first entry of id 1. The
		// minutes are truncated, so an alarm set an hour earlier shows as 59 once a few
		// milliseconds have passed.
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
			System.out.println("  alarm:  request code " + shadowOf(alarm.operation).getRequestCode()
					+ " in " + (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000 + " min");
	}
}
