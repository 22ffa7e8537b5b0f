/*
 * Schedules and shows local notifications for a Unity app using AlarmManager and broadcasts.
 * setNotificationSchedule stores each request in the static intentList and arms an alarm only when
 * no earlier request for the same id is queued. When an alarm fires, onReceive posts the
 * notification, drops the fired entry and arms the next later entry for that id, so entries for
 * one id fire as a chain. The cancel methods remove shown notifications, armed alarms and queued
 * entries.
 */
package com.beldavan.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class Notification extends BroadcastReceiver {

	// data info
	private static final String ID = "notification_id";
	/**
	 * These prefixes get the id appended, so each request's extras are keyed per id, while ID
	 * itself is stored unsuffixed so a receiver can read the id first.
	 */
	private static final String TICKER = "notification_ticker_";
	private static final String TITLE = "notification_title_";
	private static final String TEXT = "notification_text_";
	private static final String WHEN = "notification_when_";
	private static final String TIME = "notification_time_";
	/**
	 * The type is what makes intents for different ids distinct PendingIntents, because extras are
	 * ignored when PendingIntents are matched.
	 */
	private static final String TYPE = "notification_type_";

	// icon name
	private static final String SMALL_ICON_NAME = "small";
	/**
	 * Both names are looked up as resources in the raw folder, not drawable.
	 */
	private static final String LARGE_ICON_NAME = "large";
	private static final String ICON_DIRECTORY = "raw";

	/**
	 * Shared queue of scheduled intents, kept only in this process's memory. The schedule and
	 * cancel methods touch it inside runOnUiThread and onReceive runs on the main thread, so all
	 * access stays on one thread.
	 */
	public static List<Intent> intentList = new ArrayList<Intent>();

	/**
	 * time is a wall-clock epoch value in milliseconds, as AlarmManager.RTC expects; when is only
	 * the timestamp displayed on the notification.
	 */
	public void setNotificationSchedule(final int id, final String ticker, final String title, final String text, final long when, final long time) {
 		if ( UnityPlayer.currentActivity != null ) {
 			try {
 				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		 			
					public void run() {
						try {
				 			if (UnityPlayer.currentActivity != null) {
				 				Log.d("NotificationManager.setNotificationSchedule", "NotificationManager.setNotificationSchedule");
				 				
				 				Intent	intent = new Intent(UnityPlayer.currentActivity, Notification.class);
				 				intent.putExtra(ID, id);
				 				intent.putExtra(TICKER + id, ticker);
				 				intent.putExtra(TITLE + id, title);
				 				intent.putExtra(TEXT + id, text);
				 				intent.putExtra(WHEN + id, when);
				 				intent.putExtra(TIME + id, time);
				 				
				 				intent.setType(TYPE + id);
				 				
				 				// If an entry with the same id and an earlier time is already
				 				// queued, its alarm chain reaches this entry later, so no alarm is
				 				// set now. For example, with id 3 queued at 100 and a new request
				 				// at 200, only the alarm for 100 stays armed.
				 				boolean useSetAlarm = true;
				 				for ( int i = 0, iMax = intentList.size() ; i < iMax ; i ++ ) {
				 					final Intent iData = intentList.get(i);
				 					if ( iData != null ) {
				 						final int iDataId = iData.getIntExtra(ID, -1);
				 						if ( iDataId == id ) {
				 							// A missing time falls back to 86400000, one day in
				 							// milliseconds.
				 							final long iDataTime = iData.getLongExtra(TIME + iDataId, 1000 * 60 * 60 * 24);
				 							if ( iDataTime < time ) {
				 								useSetAlarm = false;
				 								break;
				 							}
				 						}
				 					}
				 				}
				 				
				 				// The entry is queued even when no alarm is set, so onReceive can
				 				// find it as the next step of the chain.
				 				intentList.add(intent);
				 				
				 				if ( useSetAlarm == true ) {
				 					SetAlarm(id, intent, time);
				 				}
				 			}
						}
						catch ( Exception e ) {
							Log.e("NotificationManager.setNotificationSchedule", "NotificationManager.setNotificationSchedule : error");
						}
					}
				});
 			}
 			catch ( Exception e ) {
 				Log.e("NotificationManager.setNotificationSchedule", "NotificationManager.setNotificationSchedule : error");
 			}
		}
	}
	
	/**
	 * Request code id plus the type set on the intent identify the alarm. FLAG_CANCEL_CURRENT
	 * replaces any earlier PendingIntent for the same id, so each id has at most one armed alarm.
	 * RTC does not wake a sleeping device.
	 */
	private void SetAlarm(final int id, Intent intent, long time) {
		Log.d("NotificationManager.setAlarm","NotificationManager.setAlarm");
		final PendingIntent pi =  PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		final AlarmManager am = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC, time, pi);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.d("NotificationManager.onReceive","NotificationManager.onReceive");
			
			Bundle b = intent.getExtras();
			int id = b.getInt(ID);
			
			ApplicationInfo appliInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			if ( appliInfo != null ) {
				// Without the unity_main_activity meta-data entry, no notification is shown and
				// the chain is not advanced.
				final String mainActivityName = appliInfo.metaData.getString("unity_main_activity");
				if ( mainActivityName != null && mainActivityName.length() > 0 ) {
					Intent nIntent = new Intent();
					nIntent.setAction(Intent.ACTION_MAIN);
					ComponentName cn = new ComponentName(context.getPackageName(), mainActivityName);
					nIntent.setComponent(cn);
					nIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					// NEW_TASK is needed because the activity is started from a notification
					// rather than from an activity context.
					nIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);

					setNotification(context, nIntent, 
							id, 
							b.getString(TICKER+id), 
							b.getString(TITLE+id), 
							b.getString(TEXT+id), 
							b.getLong(WHEN+id));
					
					// The fired time identifies which queued entry this broadcast came from.
					long currentTime = intent.getLongExtra(TIME + id, -1);
					
					Intent nextIntent = null;
					long nextTime = 0;
					
					 // Walks backwards so removing an index does not skip entries. Entries equal
					 // to the fired time are dropped, and the smallest later time is kept. For
					 // example, with id 5 queued at 100, 200 and 300 and a firing at 100, the loop
					 // removes 100 and picks 200.
					 for ( int i = intentList.size() - 1; i >= 0 ; i -- ) {
						Intent iData = intentList.get(i);
						if ( iData != null ) {
							final int iDataId = iData.getIntExtra(ID, -1);
								
							if ( iDataId == id ) {
								final long iDataTime = iData.getLongExtra(TIME + iDataId, -1);
								if ( iDataTime == currentTime ) {
									intentList.remove(i);
								}
								else if ( iDataTime > currentTime ) {
									
									if ( nextIntent != null ) {
										if ( iDataTime < nextTime ) {
											nextIntent = iData;
											nextTime = iDataTime;
										}
									}
									else {
										nextIntent = iData;
										nextTime = iDataTime;
									}
								}
							}
						}
					}
					
					// Entries earlier than the fired time are neither removed nor re-armed here.
					if ( nextIntent != null && (nextTime - currentTime) > 0 ) {
						SetAlarm(id, nextIntent, nextTime);
					}
				}
			}
		}
		catch ( Exception e ) {
			Log.e("NotificationManager.onReceive","NotificationManager.onReceive: error");
		}
	}

    private void setNotification(Context context, Intent intent, int id, String ticker, String title, String text, long when) {
    	try {
    		Log.d("NotificationManager.setNotification", "NotificationManager.setNotification");
    	
			// The request code id keeps content intents for different ids separate.
			PendingIntent pi = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
	
			boolean isIconSuccess = false;
			int iconId = 0;
			Bitmap bitmap = null;
			
			final int smallIconResourceId = context.getResources().getIdentifier(SMALL_ICON_NAME, ICON_DIRECTORY, context.getPackageName());
			final int largeIconResourceId = context.getResources().getIdentifier(LARGE_ICON_NAME, ICON_DIRECTORY, context.getPackageName());
			
			// getIdentifier returns 0 when a name is missing, so the custom icons are used only if
			// both exist and the large one decodes. Otherwise both the small and the large icon
			// come from the app icon.
			if ( smallIconResourceId > 0 && largeIconResourceId > 0 ) {
				bitmap = BitmapFactory.decodeResource(context.getResources(), largeIconResourceId);
				if ( bitmap != null ) {
					iconId = smallIconResourceId;
					isIconSuccess = true;
				}
				else {
					isIconSuccess = false;
				}
			}
			
			if ( isIconSuccess == false ) {
				PackageManager pm = context.getPackageManager();
				try {
					ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					iconId = applicationInfo.icon;
					bitmap = BitmapFactory.decodeResource(context.getResources(), iconId);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					return;
				}
			}
	
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
	
			builder.setContentIntent(pi);
			builder.setTicker(ticker);
			builder.setSmallIcon(iconId);
			builder.setContentTitle(title);
			builder.setContentText(text);
			builder.setLargeIcon(bitmap);
			builder.setWhen(when);
			// DEFAULT_ALL turns on the default sound, vibration and lights, and auto-cancel
			// removes the notification when it is tapped.
			builder.setDefaults(android.app.Notification.DEFAULT_ALL);
			builder.setAutoCancel(true);
	
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	
			final android.app.Notification n = builder.build();
			
			// Posting with an id already shown replaces that notification.
			nm.notify(id, n);
    	}
    	catch ( Exception e) {
    		Log.e("NotificationManager.setNotification", "NotificationManager.setNotification : error");
    	}
    }
	
	public void cancelNotificationAll() {
 		if ( UnityPlayer.currentActivity != null ) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						Log.d("Notification.cancelNotificationAll:", "Notification.cancelNotificationAll");
				 		NotificationManager nm = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
						if ( nm != null ) {
							nm.cancelAll();
							// Only shown notifications and the queue are cleared. Alarms already
							// armed stay set until cancelNotificationSchedule cancels them.
							ClearIntentList();
						}
					}
					catch ( Exception e ) {
						Log.e("Notification.cancelNotificationAll:", "Notification.cancelNotificationAll : error");
					}
				}
			});
 		}
	}
	
	public void cancelNotification ( final int id ) {
 		if ( UnityPlayer.currentActivity != null ) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						Log.d("Notification.cancelNotification:", "Notification.cancelNotification");
						
				 		NotificationManager nm = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
						if ( nm != null ) {
							nm.cancel(id);
							ClearIntentList(id);
						}
					}
					catch ( Exception e ) {
						Log.e("Notification.cancelNotification:", "Notification.cancelNotification : error");
					}
				}
			});
 		}
	}
	
	public void cancelNotificationSchedule(final int id) {
 		if ( UnityPlayer.currentActivity != null ) {
 			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							Log.d("Notification.cancelNotificationSchedule:", "Notification.cancelNotificationSchedule");
		 					AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		 					// must match the broadcast intent used in SetAlarm (component and type)
		 					Intent cancelIntent = new Intent(UnityPlayer.currentActivity, Notification.class);
		 					cancelIntent.setType(TYPE + id);
		 		 			// Matching uses the request code, component and type, not extras, so
		 		 			// this finds the PendingIntent built in SetAlarm for the same id.
		 		 			PendingIntent pi = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, cancelIntent, PendingIntent.FLAG_IMMUTABLE);
							am.cancel(pi);
							// Cancelling the PendingIntent itself as well means a later lookup for
							// this id does not return the cancelled PendingIntent.
							pi.cancel();
							ClearIntentList(id);
						}
						catch ( Exception e ) {
							Log.e("Notification.cancelNotificationSchedule:", "Notification.cancelNotificationSchedule : error");
						}
					}
			});
 		}
	}
	
	private void ClearIntentList() {
		intentList.clear();
	}
	
	private void ClearIntentList(final int id) {
		// Iterates from the end so each removal shifts only indices already visited.
		for ( int i = intentList.size() - 1; i >= 0 ; i -- ) {
			final Intent iData = intentList.get(i);
			if ( iData != null ) {
				final int iDataId = iData.getIntExtra(ID, -1);
				if ( iDataId == id ) {
					intentList.remove(i);
				}
			}
		}
	}
}
