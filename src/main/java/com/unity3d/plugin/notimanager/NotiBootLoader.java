/*
 * Re-arms pending notifications from the notification files saved on disk, after first pruning
 * expired ones. Each file's alarm is rebuilt with the same request code and intent that
 * addNotification uses, so it fires NotiBroadcastReceiver at the stored time.
 */
package com.unity3d.plugin.notimanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.InvalidClassException;
import java.util.Iterator;
import java.util.LinkedList;

public class NotiBootLoader extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Pruning first keeps files scheduled two or more days ago from being re-armed.
		NotiUtil.removeExpiredNotiFiles(context);
		LinkedList<String> notiFileList = NotiUtil.listNotiFiles(context);

		AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		Iterator<String> i = notiFileList.iterator();
		while (i.hasNext()) {
			String fileName = i.next();
			try {
				NotiData data = NotiUtil.loadNotiData(fileName);
				// The number in the file name is reused as the request code, so this alarm matches
				// the one set when the notification was added.
				int id = NotiUtil.parseNotiId(fileName);
				PendingIntent pi = NotiUtil.createBroadcastIntent(context, id, fileName);
				alarms.setExact(AlarmManager.RTC_WAKEUP, data.notiTime, pi);
			} catch (InvalidClassException e) {
				// The file holds serialized data that no longer fits NotiData, so it is dropped
				// rather than retried on every run.
				NotiUtil.deleteFile(fileName);	
			} catch (Exception e) { /* pass */ } 
		}

	}
}
