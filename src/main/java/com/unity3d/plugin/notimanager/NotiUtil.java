/*
 * Schedules local notifications by serializing each NotiData into a noti_info_<n>.dat file in the
 * app's files directory and setting an exact RTC_WAKEUP alarm whose one-shot broadcast carries
 * that file path. The number n is id*1000 plus a counter and is also the alarm's PendingIntent
 * request code, so the cancel methods rebuild the same request code from each file name to find
 * the alarm. NotiBroadcastReceiver later loads the file, builds the notification with
 * applyNotiSettings and deletes the file, while NotiBootLoader re-arms the files that remain.
 * Expired files and files with incompatible serialized data are pruned before each add and each
 * re-arm.
 */
package com.unity3d.plugin.notimanager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedList;

public class NotiUtil {

	/**
	 * Cancelling first makes this replace every shown or pending notification for the id instead
	 * of adding one beside them.
	 */
	public static void setNotification(Context ctx, NotiData notiData) {
		cancelNotificationById(ctx, notiData.id);
		addNotification(ctx, notiData);
	}

	/**
	 * When saving fails, no alarm is set.
	 */
	public static void addNotification(Context ctx, NotiData notiData) {
		removeExpiredNotiFiles(ctx);
		String fileName = saveNotiData(ctx, notiData);
		if (fileName == null)
			return;
		// Each saved file has its own number, so alarms for one id do not replace each other; two
		// pending files for id 7 use request codes 7001 and 7002.
		int id = parseNotiId(fileName);
		PendingIntent pi = createBroadcastIntent(ctx, id, fileName);
		AlarmManager alarms = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        alarms.setExact(
        		AlarmManager.RTC_WAKEUP, 
        		notiData.notiTime,
        		pi);
	}
	
	public static void cancelAllNotification(Context ctx) { 
		LinkedList<String> notiFiles = listNotiFiles(ctx);
		Iterator<String> i = notiFiles.iterator();
		while (i.hasNext()) {
			String fileName = i.next();
			int id = parseNotiId(fileName);
			NotificationManager man = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			// Integer division recovers the notification id from the file number: 7002 / 1000
			// gives 7.
			man.cancel(id/1000);
			deleteFile(fileName);
			Intent intent = createReceiverIntent(ctx, NotiBroadcastReceiver.class, fileName);
			// The intent names the same receiver and the request code is the file number, the pair
			// used when the alarm was set.
			if (hasPendingBroadcast(ctx, intent, id)) {
				PendingIntent pi = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_ONE_SHOT);				
				AlarmManager alarmMan = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
				alarmMan.cancel(pi);
				pi.cancel();
			}			
		}
		
	}
	
	public static void cancelNotificationById(Context ctx, int id) { 
	    
	    NotificationManager man = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes a notification already shown under this id.
        man.cancel(id);
        
        String fileDir = ctx.getFilesDir().getAbsolutePath();
        
        String dirList[] = new File(fileDir).list();
        LinkedList<String> matchedFiles = new LinkedList<String>();
    
        for (String d: dirList) {
            if (isNotiFile(d)) {         
                int parsedId = parseNotiId(d);
                // File numbers 7001 and 7002 both give 7 here, so every file saved for id 7 is
                // matched.
                if(parsedId/1000 == id)
                    matchedFiles.add( fileDir + "/" +  d);
                
            }
        }
    
        Iterator<String> i = matchedFiles.iterator();
        while(i.hasNext()){
            String fileName = i.next();
            int requestCode = parseNotiId(fileName);
            
            // With the file gone, an alarm that still fires finds no file, and the receiver
            // returns without posting.
            deleteFile(fileName);
            Intent intent = createReceiverIntent(ctx,NotiBroadcastReceiver.class,fileName);
            if (hasPendingBroadcast(ctx, intent, requestCode)) {
                PendingIntent pi = PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);                
                AlarmManager alarmMan = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
                alarmMan.cancel(pi);
                pi.cancel();
            }   
        }   
    }

	/* WARNING! this method is heavy weight */
	static void removeExpiredNotiFiles(Context ctx) {
		// Every matching file is deserialized just to read its time, which is the cost the warning
		// refers to.
		String fileDir = ctx.getFilesDir().getAbsolutePath();
		String dirList[] = new File(fileDir).list();
		long epoch = System.currentTimeMillis(); 
		for (int i = 0, len = dirList.length; i < len; ++i) {
			String fileName = dirList[i];
			if (isNotiFile(fileName))
			{
				String fullFilePath = fileDir + "/" + fileName;  
				try {
					NotiData data = loadNotiData(fullFilePath);
					// The product is 172,800,000 ms, which fits in an int; anything scheduled at
					// or before now minus two days is deleted.
					long expiredEpoch = epoch - (1000 * 60 * 60 * 24 * 2); // scheduled two or more days ago
					if (data.notiTime <= expiredEpoch) {
						deleteFile(fullFilePath);  
					}
				} catch (InvalidClassException ie) {
					// incompatible serialized data: delete the file.
					deleteFile(fullFilePath);  
				} catch (Exception e) { /* do nothing in this case*/ } 
			}
		}
	}

	/**
	 * Checks the name only; callers build the full path themselves.
	 */
	private static boolean isNotiFile(String fileName) {
		return fileName.startsWith("noti_info") &&
				fileName.endsWith(".dat");		
	}

	/**
	 * The result of delete is not checked, so a file that cannot be removed stays in place
	 * silently.
	 */
	static void deleteFile(String fullFilePath) {
		File exFile = new File(fullFilePath);
		if (exFile.exists())
		{
			exFile.delete();
		}		
	}

	/**
	 * Returns full paths joined with "/", the form that the loading, parsing and intent methods
	 * expect.
	 */
	static LinkedList<String> listNotiFiles(Context ctx) {
		String fileDir = ctx.getFilesDir().getAbsolutePath();
		String dirList[] = new File(fileDir).list();
		LinkedList<String> matchedFiles = new LinkedList<String>();
		for (int i = 0, len = dirList.length; i < len; ++i) { 
			String fileName = dirList[i];
			if (isNotiFile(fileName))
				matchedFiles.add( fileDir + "/" +  fileName);
		}
		return matchedFiles;
	}

	/**
	 * InvalidClassException is a subclass of IOException, and callers catch it ahead of other
	 * errors to delete the file. Closing the ObjectInputStream also closes the file stream, so
	 * only one of the two is closed.
	 */
	static NotiData loadNotiData(String filePath) throws IOException, ClassNotFoundException {
		ObjectInput in = null;
		FileInputStream fi = null;
		NotiData data = null; 
		try {
			fi = new FileInputStream(filePath);		  
			in = new ObjectInputStream(fi);
			data = (NotiData)in.readObject();
		} finally {
			if (in != null) {
				try {
					in.close();
				}catch (Exception ex) { /* pass */}
			} else if (fi != null) {
				try {
					fi.close();
				}catch (Exception ex) { /* pass */}
			}			
		}
		return data;
	}

	private static String saveNotiData(Context ctx, NotiData notiData) {
		int id = notiData.id;
		String filePath = ctx.getFilesDir().getAbsolutePath() + "/noti_info_";
		int suffix = 0;
		while(true) {
			// The pre-increment makes the first candidate id*1000+1; for id 7 with 7001 already
			// present, the loop settles on 7002.
			String testPath = filePath + (id*1000+(++suffix)) + ".dat";
			File file = new File(testPath);
			if (!file.exists())
			{
				filePath = testPath;
				break;
			}
		}

		FileOutputStream fo = null;
		try {
			fo = new FileOutputStream(filePath);
			ObjectOutput out = new ObjectOutputStream(fo);
			out.writeObject(notiData);
			out.close();
		} catch (Exception ex) {
			// A file that was not written whole is removed, and no alarm is set for it.
			try {
				if (fo != null)
					fo.close();
			} catch (Exception e) { /* pass */ }
			deleteFile(filePath);
			return null;
		}
		return filePath;	
	}

	/**
	 * Asks PendingIntent.getBroadcast with the same request code, intent and FLAG_ONE_SHOT flag
	 * used when scheduling, and reports whether the result is non-null.
	 */
	private static boolean hasPendingBroadcast(Context ctx, Intent intent, int id) {
		return PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_ONE_SHOT) != null;
	}

	static Notification.Builder applyNotiSettings(Context ctx, Notification.Builder builder, NotiData data) {
		// The small icon is set from rid unconditionally; the large icon is decoded only when
		// ridLarge was set.
		builder.setSmallIcon(data.rid);
		if (data.ridLarge != NotiData.NOT_ASSIGNED) 
			builder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), data.ridLarge));
		builder.setAutoCancel(data.oneTouch);
		builder.setOngoing(data.keep);
		builder.setWhen(data.notiTime);
		builder.setShowWhen(data.showWhen);

		if (!isUnassigned(data.flashMessage))
			builder.setTicker(data.flashMessage);

		if (!isUnassigned(data.notiTitle))
			builder.setContentTitle(data.notiTitle);

		if (!isUnassigned(data.notiMessage))
			builder.setContentText(data.notiMessage);

		// Tapping opens targetClass through a one-shot activity intent whose request code is the
		// notification id.
		if (data.targetClass != null) {
			Intent intent = new Intent(ctx, data.targetClass);

			PendingIntent intent_goToApp = PendingIntent.getActivity(
					ctx,
					data.id,
					intent,
					PendingIntent.FLAG_ONE_SHOT);

			builder.setContentIntent(intent_goToApp);
		}

		if (data.onlyAlertOnce) {
			builder.setOnlyAlertOnce(data.onlyAlertOnce);
		}
		
		// From API 26, sound, vibration, importance and lock-screen visibility live on the
		// channel; below that they are set on the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { 
			
			String channelID = data.channelID;
			String channelName = data.channelName;
			if (isUnassigned(channelID)) {
				// A missing channel id or name falls back to a fixed default channel.
				channelID = "noti_util_default_channel_id";
			}

			if (isUnassigned(channelName)) {
				channelName = "Default Notification Channel";
			}
			
			
			int importance = NotificationManager.IMPORTANCE_UNSPECIFIED;

			// Maps the old priority constants (-2 to 1) to channel importance; any other value,
			// such as 2, gives IMPORTANCE_UNSPECIFIED.
			switch(data.priority) {
			case Notification.PRIORITY_MIN:
				importance = NotificationManager.IMPORTANCE_MIN;
				break;
			case Notification.PRIORITY_LOW:
				importance = NotificationManager.IMPORTANCE_LOW;
				break;
			case Notification.PRIORITY_DEFAULT:
				importance = NotificationManager.IMPORTANCE_DEFAULT;
				break;
			case Notification.PRIORITY_HIGH:
				importance = NotificationManager.IMPORTANCE_HIGH;
				break;
			default:
				importance = NotificationManager.IMPORTANCE_UNSPECIFIED;
			}

			// When a channel with this id already exists, the system keeps its existing sound,
			// vibration and importance, so changes to those fields have no effect for that id.
			NotificationChannel mChannel = new NotificationChannel(channelID, channelName, importance);
			if (!data.beep) {
				// A null sound makes the channel silent; otherwise the channel keeps its default
				// sound.
				mChannel.setSound(null, null);
			}
			mChannel.enableVibration(data.vibrate);

			if (data.lockScreenVisibility != NotiData.NOT_ASSIGNED)
				mChannel.setLockscreenVisibility(data.lockScreenVisibility);
			
			if (!isUnassigned(data.channelDescription))
				mChannel.setDescription(data.channelDescription);
			mChannel.setShowBadge(data.badge);

			NotificationManager notificationManager = (NotificationManager) 
					ctx.getSystemService(Context.NOTIFICATION_SERVICE);

			notificationManager.createNotificationChannel(mChannel);					
			builder.setChannelId(channelID);
		} else {
			builder.setPriority(data.priority);
			// beep and vibrate are OR-ed into one defaults mask; with both false the mask is 0.
			builder.setDefaults(
					((data.beep?Notification.DEFAULT_SOUND:0)
							| (data.vibrate?Notification.DEFAULT_VIBRATE:0))
					);
			if (data.lockScreenVisibility != NotiData.NOT_ASSIGNED)
				builder.setVisibility(data.lockScreenVisibility);
		}		
		
		return builder;
	}

	/**
	 * null, the empty string and NONE are all treated as unset.
	 */
	private static boolean isUnassigned(String val) {
		return val == null || val.length() == 0 || val.equals(NotiData.NONE);
	}

	/**
	 * Converts a delay in milliseconds into an absolute epoch time for notiTime.
	 */
	public static long convertToNotiTime(long notiTimeDelta)
	{
		return System.currentTimeMillis() + notiTimeDelta;
	}

	/**
	 * For "…/files/noti_info_7002.dat", splitting on "." and taking the second-to-last part gives
	 * "…/files/noti_info_7002", and the last "_" part gives 7002. Dots earlier in the path do not
	 * matter.
	 */
	static int parseNotiId(String fileName) {
		String[] elements = fileName.split("\\.");
		fileName = elements[elements.length - 2];
		elements = fileName.split("_");
		return Integer.parseInt(elements[elements.length-1]);
	}

	/**
	 * The extra key matches the one NotiBroadcastReceiver reads.
	 */
	private static Intent createReceiverIntent(Context ctx, Class receiverClass, String fileName) {
		String extraName = ctx.getPackageName() + ".fileName";
		Intent intent = new Intent(ctx, receiverClass);
		intent.putExtra(extraName, fileName);
		return intent;
	}

	/**
	 * Used both when adding and when re-arming, so the two create identical alarms for a given
	 * file.
	 */
	static PendingIntent createBroadcastIntent(Context ctx, int id, String fileName) {
		Intent intent = createReceiverIntent(ctx, NotiBroadcastReceiver.class, fileName);
		return PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_ONE_SHOT);
	}
}
