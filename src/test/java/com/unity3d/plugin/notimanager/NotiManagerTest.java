/*
 * Checks the notification plug-in under Robolectric by inspecting the files directory, the shadow
 * alarm manager and the notification manager. Each scheduled entry is a noti_info_N.dat file
 * paired with an RTC_WAKEUP alarm whose request code is the same N, which is the id times 1000
 * plus a running number. Setting an id replaces all its entries, while adding an id appends the
 * next number. A fired alarm posts the notification and removes its file, and the boot broadcast
 * reschedules the saved entries. The helpers sort file names and request codes, so the assertions
 * do not depend on directory or alarm order.
 */
package com.unity3d.plugin.notimanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotiManagerTest {
	/**
	 * The 1000L keeps the arithmetic in long; DAY is 86,400,000 ms.
	 */
	private static final long HOUR = 60 * 60 * 1000L, DAY = 24 * HOUR;

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	private final AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
	private final ShadowAlarmManager alarms = shadowOf(alarmManager);

	@Test
	public void schedulesAFileAndAnExactAlarm() {
		NotiData data = data(7, "Reward", NotiUtil.convertToNotiTime(HOUR));
		NotiUtil.setNotification(ctx, data);

		// The first entry for id 7 is numbered 7001, and that number is used both in the file name
		// and as the request code.
		assertEquals(Arrays.asList("noti_info_7001.dat"), notiFiles());
		ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(Arrays.asList(7001), requestCodes());
		assertEquals(data.notiTime, alarm.getTriggerAtMs());
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The alarm's PendingIntent targets the receiver, which reads the file when it fires.
		assertEquals(NotiBroadcastReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void firedAlarmPostsTheNotificationAndDeletesTheFile() {
		NotiUtil.setNotification(ctx, data(7, "Reward", System.currentTimeMillis()));
		fire(alarms.getScheduledAlarms().get(0));

		Notification n = posted(7);
		assertEquals("Reward", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("text of 7", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("events", n.getChannelId());
		// Firing consumes the entry: its file is deleted and no alarm is left.
		assertTrue(notiFiles().isEmpty());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void cancelByIdRemovesOnlyThatId() {
		NotiUtil.setNotification(ctx, data(1, "One", System.currentTimeMillis()));
		// Id 1 is fired first so that it is on screen; the cancel below must then remove both the
		// posted notification and the newer pending entry for id 1.
		fire(alarms.getScheduledAlarms().get(0));
		NotiUtil.addNotification(ctx, data(1, "One again", System.currentTimeMillis() + HOUR));
		NotiUtil.setNotification(ctx, data(2, "Two", System.currentTimeMillis() + HOUR));

		NotiUtil.cancelNotificationById(ctx, 1);

		assertNull(posted(1));
		assertEquals(Arrays.asList("noti_info_2001.dat"), notiFiles());
		assertEquals(Arrays.asList(2001), requestCodes());
	}

	@Test
	public void cancelAllRemovesEverything() {
		NotiUtil.setNotification(ctx, data(1, "One", System.currentTimeMillis()));
		NotiUtil.setNotification(ctx, data(2, "Two", System.currentTimeMillis() + HOUR));
		NotiUtil.cancelAllNotification(ctx);

		assertEquals(0, nm.getActiveNotifications().length);
		assertTrue(notiFiles().isEmpty());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void bootSetsTheAlarmsAgainAndDropsExpiredFiles() {
		// One entry is a day late, one is two days and an hour late, and one is an hour ahead;
		// only the last two are expected to be past and future respectively, and the middle one is
		// expected to be dropped.
		NotiUtil.addNotification(ctx, data(1, "Late", System.currentTimeMillis() - DAY));
		NotiUtil.addNotification(ctx, data(2, "Expired", System.currentTimeMillis() - 2 * DAY - HOUR));
		NotiUtil.addNotification(ctx, data(3, "Later", System.currentTimeMillis() + HOUR));
		alarmManager.cancelAll();  // a reboot clears the alarms

		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The boot broadcast is only queued, and idling the main looper runs the receiver.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("noti_info_1001.dat", "noti_info_3001.dat"), notiFiles());
		assertEquals(Arrays.asList(1001, 3001), requestCodes());
		fire(alarms.getScheduledAlarms().get(0));  // a day late: due at once
		assertEquals("Late", posted(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void oneIdGetsDistinctFilesAndAlarmsAndSetReplacesThemAll() {
		// Set followed by add on one id gives two entries, numbered 7001 and 7002.
		NotiUtil.setNotification(ctx, data(7, "A", System.currentTimeMillis() + HOUR));
		NotiUtil.addNotification(ctx, data(7, "B", System.currentTimeMillis() + 2 * HOUR));
		assertEquals(Arrays.asList("noti_info_7001.dat", "noti_info_7002.dat"), notiFiles());
		assertEquals(Arrays.asList(7001, 7002), requestCodes());

		// Set removes both earlier entries and starts again at 7001. The 1000 ms tolerance covers
		// the clock moving between the call and the expected value computed after it.
		NotiUtil.setNotification(ctx, data(7, "C", System.currentTimeMillis() + 3 * HOUR));
		assertEquals(Arrays.asList("noti_info_7001.dat"), notiFiles());
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(System.currentTimeMillis() + 3 * HOUR, alarms.getScheduledAlarms().get(0).getTriggerAtMs(), 1000);
	}

	@Test
	public void idParsesFromAPathWithDotsAndUnderscores() {
		// The parsed value is the whole entry number, 7002, not the id 7, and the dots and
		// underscores in the directory names must not confuse it.
		assertEquals(7002, NotiUtil.parseNotiId("/data/user_0/com.game.app_x/files/noti_info_7002.dat"));
	}

	@Test
	public void incompatibleFileIsDeletedByTheReceiverAndAtBoot() throws Exception {
		NotiUtil.setNotification(ctx, data(1, "One", System.currentTimeMillis()));
		NotiUtil.setNotification(ctx, data(2, "Two", System.currentTimeMillis() + HOUR));
		File one = new File(ctx.getFilesDir(), "noti_info_1001.dat");
		File two = new File(ctx.getFilesDir(), "noti_info_2001.dat");
		// Both files now fail to deserialize; the fired alarm and the boot pass are each expected
		// to delete one of them without posting anything.
		makeIncompatible(one);
		makeIncompatible(two);

		fire(alarms.getScheduledAlarms().get(0));
		assertFalse(one.exists());
		assertNull(posted(1));

		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(two.exists());
	}

	@Test
	public void receiverIgnoresFilesItMustNotRead() throws Exception {
		NotiUtil.setNotification(ctx, data(1, "One", System.currentTimeMillis()));
		File saved = new File(ctx.getFilesDir(), "noti_info_1001.dat");
		File outside = new File(ctx.getCacheDir(), "noti_info_1001.dat");
		File otherName = new File(ctx.getFilesDir(), "other_1001.dat");
		Files.copy(saved.toPath(), outside.toPath());
		Files.copy(saved.toPath(), otherName.toPath());
		String dotDot = ctx.getFilesDir() + "/../cache/noti_info_1001.dat";

		// The four names are a copy outside the files directory, a file without the noti_info
		// prefix, a path that climbs out with "..", and a number with no file. The receiver must
		// post nothing and delete none of them.
		for (String name : new String[] { outside.getPath(), otherName.getPath(), dotDot,
				ctx.getFilesDir() + "/noti_info_9001.dat" }) {
			// The receiver takes the file path from an extra keyed by the package name plus
			// ".fileName".
			Intent intent = new Intent(ctx, NotiBroadcastReceiver.class).putExtra(ctx.getPackageName() + ".fileName", name);
			new NotiBroadcastReceiver().onReceive(ctx, intent);
		}

		assertEquals(0, nm.getActiveNotifications().length);
		assertTrue(outside.exists() && otherName.exists() && saved.exists());
	}

	@Test
	public void settingsGoOnTheChannelAndTheNotification() {
		// Each row pairs a legacy priority with the channel importance expected from it;
		// PRIORITY_MAX is expected to give IMPORTANCE_UNSPECIFIED.
		int[][] importance = {
				{ Notification.PRIORITY_MIN, NotificationManager.IMPORTANCE_MIN },
				{ Notification.PRIORITY_LOW, NotificationManager.IMPORTANCE_LOW },
				{ Notification.PRIORITY_DEFAULT, NotificationManager.IMPORTANCE_DEFAULT },
				{ Notification.PRIORITY_HIGH, NotificationManager.IMPORTANCE_HIGH },
				{ Notification.PRIORITY_MAX, NotificationManager.IMPORTANCE_UNSPECIFIED } };
		for (int[] pair : importance) {
			NotiData data = data(1, "T", 0);
			// Each row uses a new channel id, because Android keeps an existing channel's
			// importance when the channel is created again.
			data.channelID = "p" + pair[0];
			data.priority = pair[0];
			NotiUtil.applyNotiSettings(ctx, new Notification.Builder(ctx, data.channelID), data);
			assertEquals(pair[1], nm.getNotificationChannel(data.channelID).getImportance());
		}

		NotiData plain = data(3, "T", 0);
		// With NONE as both channel id and name, the notification goes to a fixed default channel
		// that has no sound and no description and keeps badges on.
		plain.channelID = NotiData.NONE;
		plain.channelName = NotiData.NONE;
		// With no target class there is no tap intent, and with ridLarge unset there is no large
		// icon.
		plain.targetClass = null;
		Notification n = NotiUtil.applyNotiSettings(ctx, new Notification.Builder(ctx, "x"), plain).build();
		NotificationChannel channel = nm.getNotificationChannel("noti_util_default_channel_id");
		assertEquals("Default Notification Channel", channel.getName().toString());
		assertNull(channel.getSound());
		assertNull(channel.getDescription());
		assertTrue(channel.canShowBadge());
		assertNull(n.getLargeIcon());
		assertNull(n.contentIntent);

		NotiData full = data(4, "T", 0);
		// Each of these settings changes the "events" channel or the notification, and the
		// assertions below check them one by one.
		full.beep = true;
		full.badge = false;
		full.channelDescription = "Rewards and energy";
		full.ridLarge = android.R.drawable.ic_dialog_alert;
		n = NotiUtil.applyNotiSettings(ctx, new Notification.Builder(ctx, "x"), full).build();
		channel = nm.getNotificationChannel("events");
		assertNotNull(channel.getSound());
		assertEquals("Rewards and energy", channel.getDescription());
		assertFalse(channel.canShowBadge());
		assertNotNull(n.getLargeIcon());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Activity.class.getName(), tap.getComponent().getClassName());
	}

	/**
	 * The message includes the id, so assertions can tell notifications apart; every entry uses
	 * the "events" channel.
	 */
	private static NotiData data(int id, String title, long time) {
		NotiData data = new NotiData();
		data.id = id;
		data.rid = android.R.drawable.ic_dialog_info;
		data.notiTitle = title;
		data.notiMessage = "text of " + id;
		data.channelID = "events";
		data.channelName = "Events";
		data.targetClass = Activity.class;
		data.notiTime = time;
		return data;
	}

	private void fire(ScheduledAlarm alarm) {
		alarms.fireAlarm(alarm);
		// Idling delivers the fired broadcast so that its effects are visible on return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns null when no notification with that id is on screen.
	 */
	private Notification posted(int id) {
		for (StatusBarNotification sbn : nm.getActiveNotifications())
			if (sbn.getId() == id)
				return sbn.getNotification();
		return null;
	}

	private List<String> notiFiles() {
		List<String> names = new ArrayList<>();
		for (String name : ctx.getFilesDir().list())
			if (name.startsWith("noti_info"))
				names.add(name);
		// Sorting makes the list comparable with Arrays.asList regardless of the order the
		// directory lists files in.
		names.sort(null);
		return names;
	}

	private List<Integer> requestCodes() {
		List<Integer> codes = new ArrayList<>();
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
			codes.add(shadowOf(alarm.operation).getRequestCode());
		codes.sort(null);
		return codes;
	}

	/** Changes the stored serialVersionUID, as a file written by an incompatible NotiData would have. */
	private static void makeIncompatible(File file) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		// In Java serialization the class name in the stream is followed directly by the 8-byte
		// serialVersionUID. Flipping one bit of the UID's first byte makes reading the file fail
		// with an incompatible-class error.
		byte[] name = NotiData.class.getName().getBytes("UTF-8");
		for (int i = 0; i + name.length <= bytes.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + name.length), name)) {
				bytes[i + name.length] ^= 1;
				// Only the first occurrence of the name is changed, which is the top-level
				// NotiData descriptor.
				break;
			}
		}
		Files.write(file.toPath(), bytes);
	}
}
