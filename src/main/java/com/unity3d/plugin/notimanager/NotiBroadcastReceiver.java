/*
 * Handles the broadcast fired by a scheduled alarm: it reads the file path from the intent extra,
 * loads the saved NotiData, builds and posts the notification, and then deletes the file. The path
 * is accepted only when it is a noti_info*.dat file lying directly in the app's files directory.
 */
package com.unity3d.plugin.notimanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;

public class NotiBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The extra key must match the one built in NotiUtil.createReceiverIntent.
		String extraName = context.getPackageName() + ".fileName";
		String fileName = intent.getStringExtra(extraName);
		// A missing extra or a path outside the expected directory or name pattern ends the
		// broadcast without posting anything.
		if (fileName == null || !isNotiFileInFilesDir(context, fileName))
			return;
		if (!new File(fileName).exists())
			return;
		
		try {
			NotiData data = NotiUtil.loadNotiData(fileName);

			Notification.Builder builder = null;
			// On API 26 and above the builder needs a channel id; applyNotiSettings sets it again,
			// substituting a default id when none was assigned.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { 
				builder = new Notification.Builder(context, data.channelID);
			}
			else {
				builder = new Notification.Builder(context);
			}

			NotiUtil.applyNotiSettings(context, builder, data);

			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting under data.id rather than the file number lets cancelNotificationById(id)
			// remove it.
			nm.notify(data.id, builder.build());
			// Deleting after posting makes each file fire at most once and keeps it out of later
			// re-arming.
			NotiUtil.deleteFile(fileName);
			
		} catch (InvalidClassException e) {
			NotiUtil.deleteFile(fileName);
		} catch (Exception e) { } 

	}

	/**
	 * Canonical paths resolve ".." segments and links before the parent is compared; any
	 * IOException counts as outside.
	 */
	private static boolean isNotiFileInFilesDir(Context context, String fileName) {
		try {
			File base = context.getFilesDir().getCanonicalFile();
			File file = new File(fileName).getCanonicalFile();
			String name = file.getName();
			return base.equals(file.getParentFile())
					&& name.startsWith("noti_info") && name.endsWith(".dat");
		} catch (IOException e) {
			return false;
		}
	}
}
