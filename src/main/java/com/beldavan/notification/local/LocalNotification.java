/*
 * Schedules, shows and cancels local notifications for a Unity game through static methods that
 * use UnityPlayer.currentActivity as context. setNotification packs the notification fields into
 * broadcast extras and sets an exact RTC_WAKEUP alarm whose PendingIntent targets this receiver.
 * When that alarm fires, onReceive builds a notification from those extras that opens the app's
 * first declared activity. One int id serves as the alarm request code, the tap request code and
 * the notification id, so scheduling, showing and cancelling all refer to the same id. Every
 * method catches and logs its own exceptions instead of throwing.
 */
package com.beldavan.notification.local;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

public class LocalNotification extends BroadcastReceiver {

    /**
     * One shared channel serves every notification; on Android O and later it is created again on
     * each delivery.
     */
    private static final String CHANNEL_ID = "notification_channel";

    /**
     * Extra keys written by setNotification and read back in onReceive; both sides must use the
     * same names.
     */
    private static final String ID = "notification_id";
    private static final String TITLE = "notification_title";
    private static final String TEXT = "notification_text";
    private static final String SUB_TEXT = "notification_sub_text";
    private static final String INFO = "notification_info";
    private static final String TIMESTAMP = "notification_timestamp";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.d("LocalNotification.onReceive", "LocalNotification.onReceive");
            Bundle extra = intent.getExtras();
            if (extra == null) {
                return;
            }

            int id = extra.getInt(ID);
            // getInt returns 0 when the key is missing, so this also drops intents that never
            // carried an id; notification ids must be positive.
            if (id <= 0) {
                return;
            }

            // make an entry point for notification
            String mainActivityName = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities[0].name;
            // The first activity declared in the manifest is the entry point. NEW_TASK is needed
            // because a receiver has no activity task to start into.
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.setComponent(new ComponentName(context.getPackageName(), mainActivityName));
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // Using id as the request code keeps the tap intents of different notifications apart.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id,
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            // icon
            int icon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());

            // notification manager
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Android O and later need a channel before notify. This branch does not use the info
            // and timestamp extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // notification channel
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, extra.getString(TITLE), NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(extra.getString(TEXT));
                notificationChannel.enableLights(true);
                // A null sound makes notifications on this channel silent.
                notificationChannel.setSound(null, null);
                notificationChannel.setShowBadge(true);
                notificationChannel.setLightColor(Color.GREEN);
                notificationManager.createNotificationChannel(notificationChannel);

                // make notification
                Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID);
                builder.setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setContentTitle(extra.getString(TITLE))
                        .setContentText(extra.getString(TEXT))
                        .setSubText(extra.getString(SUB_TEXT));
                // getIdentifier returns 0 when no drawable named app_icon exists, and then no
                // small icon is set here; the older branch below sets it regardless.
                if (icon > 0) {
                    builder.setSmallIcon(icon);
                }
                // Notifying with an id that is already shown replaces that notification.
                notificationManager.notify(id, builder.build());
            } else {
                // The single-argument builder takes no channel, which versions before O do not
                // use.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentIntent(pendingIntent);
                builder.setSmallIcon(icon);
                builder.setContentTitle(extra.getString(TITLE));
                builder.setContentText(extra.getString(TEXT));
                builder.setSubText(extra.getString(SUB_TEXT));
                builder.setContentInfo(extra.getString(INFO));
                // When the flag is false, no when-time is set here.
                if (extra.getBoolean(TIMESTAMP) == true) {
                    builder.setWhen(System.currentTimeMillis());
                }
                builder.setAutoCancel(true);
                notificationManager.notify(id, builder.build());
            }
        } catch (Exception e) {
            Log.e("LocalNotification.onReceive", "LocalNotification.onReceive error : " + e.getMessage());
        }
    }

    /**
     * Returns silently when no Unity activity exists. FLAG_CANCEL_CURRENT discards any
     * PendingIntent already made for this id, so calling again with the same id replaces the
     * earlier texts and delay.
     */
    public static void setNotification(int id, String title, String text, String subText, String info, int delaySeconds, boolean timeStamp) {
        if (UnityPlayer.currentActivity == null) {
            return;
        }

        Log.d("LocalNotification.setNotificationSchedule", "LocalNotification.setNotificationSchedule");
        try {
            // intent
            Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), LocalNotification.class);
            intent.putExtra(ID, id);
            intent.putExtra(TITLE, title);
            intent.putExtra(TEXT, text);
            intent.putExtra(SUB_TEXT, subText);
            intent.putExtra(INFO, info);
            intent.putExtra(TIMESTAMP, timeStamp);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // alarm manager
            AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
            // The alarm call depends on the API level: set before KitKat (exact on those
            // versions), setExact up to Lollipop, and setExactAndAllowWhileIdle from Marshmallow
            // on so the alarm still fires in Doze.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // 1000L forces long arithmetic. A delay of 60 gives now plus 60,000 ms, while
                // 3,000,000 seconds gives 3,000,000,000 ms, past the int maximum of 2,147,483,647.
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000L, pendingIntent);
            }
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000L, pendingIntent);
            }
            else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * 1000L, pendingIntent);
            }
        } catch (Exception e) {
            Log.e("LocalNotification.setNotificationSchedule", "LocalNotification.setNotificationSchedule error : " + e.getMessage());
        }
    }

    /**
     * Removes every notification the app is currently showing. Scheduled alarms stay in place and
     * will still post later.
     */
    public static void cancelNotificationAll() {
        if (UnityPlayer.currentActivity == null) {
            return;
        }

        try {
            Log.d("Notification.cancelNotificationAll", "Notification.cancelNotificationAll");
            NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            notificationManager.cancelAll();
        } catch (Exception e) {
            Log.e("Notification.cancelNotificationAll", "Notification.cancelNotificationAll error : " + e.getMessage());
        }
    }

    /**
     * Removes the shown notification with this id, then its pending alarm.
     */
    public static void cancelNotification(int id) {
        if (UnityPlayer.currentActivity == null) {
            return;
        }

        try {
            Log.d("Notification.cancelNotification", "Notification.cancelNotification");
            NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            notificationManager.cancel(id);

            cancelNotificationSchedule(id);
        } catch (Exception e) {
            Log.e("Notification.cancelNotification", "Notification.cancelNotification error : " + e.getMessage());
        }
    }

    /**
     * Cancels each id in turn; a null or empty array is only logged.
     */
    public static void cancelNotification(int[] ids) {
        Log.d("Notification.cancelNotification", "Notification.cancelNotification");
        if (ids == null || ids.length == 0) {
            Log.d("Notification.cancelNotification", "Notification.cancelNotification : ids == null");
            return;
        }

        for (int id : ids) {
            cancelNotification(id);
        }
    }

    /**
     * Stops a scheduled notification that has not fired yet.
     */
    public static void cancelNotificationSchedule(int id) {
        if (UnityPlayer.currentActivity == null) {
            return;
        }

        try {
            Log.d("Notification.cancelNotificationSchedule", "Notification.cancelNotificationSchedule");

            AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
            // Rebuilds a PendingIntent that matches the scheduled one by receiver class and
            // request code id. Extras are ignored when PendingIntents are matched, so the bare
            // intent is enough.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id,
                    new Intent(UnityPlayer.currentActivity, LocalNotification.class), PendingIntent.FLAG_IMMUTABLE);
            if (pendingIntent == null) {
                return;
            }
            // The PendingIntent is cancelled first, so this still happens even when the alarm
            // service is missing.
            pendingIntent.cancel();
            if (alarmManager == null) {
                return;
            }
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            Log.e("Notification.cancelNotificationSchedule", "Notification.cancelNotificationSchedule error : " + e.getMessage());
        }
    }

}
