/*
 * Tests the Notification plug-in's per-id schedule queue against Robolectric's alarm and
 * notification shadows. Schedules for one id are kept in order, with only the earliest on the
 * alarm manager, and each fired alarm posts its notification and arms the next. The cancel calls
 * remove pending alarms, posted notifications or both. Notification.intentList is static and
 * outlives a test, which is why setup clears it first.
 */
package com.beldavan.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Notification plugin = new Notification();
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void startUnity() {
        Notification.intentList.clear();
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        notifications = activity.getSystemService(NotificationManager.class);
    }

    /**
     * Sends the earliest alarm's PendingIntent and idles the main looper so the plug-in's receiver
     * has run before any assertion.
     */
    private void fireNextAlarm() throws Exception {
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postsEachScheduleOfAnIdInTurn() throws Exception {
        // The fifth argument comes back as the notification's when and the sixth as the alarm's
        // trigger time.
        plugin.setNotificationSchedule(7, "ticker 1", "title 1", "text 1", 111L, 2000L);
        plugin.setNotificationSchedule(7, "ticker 2", "title 2", "text 2", 222L, 3000L);
        // Two schedules for id 7 still give one alarm, the first one's at 2000.
        assertEquals(1, alarms.getScheduledAlarms().size());

        fireNextAlarm();
        android.app.Notification posted = shadowOf(notifications).getNotification(7);
        assertEquals("ticker 1", posted.tickerText);
        assertEquals("title 1", posted.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("text 1", posted.extras.getString(android.app.Notification.EXTRA_TEXT));
        assertEquals(111L, posted.when);
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // Firing the first schedule armed the second at its own trigger time of 3000.
        assertEquals(3000L, alarms.peekNextScheduledAlarm().triggerAtTime);

        fireNextAlarm();
        assertEquals("title 2", shadowOf(notifications).getNotification(7).extras.getString(android.app.Notification.EXTRA_TITLE));
        assertNull(alarms.peekNextScheduledAlarm());
        // After the last schedule of an id has fired, the plug-in's intent list is empty.
        assertTrue(Notification.intentList.isEmpty());
    }

    @Test
    public void cancelsWhatItNames() throws Exception {
        plugin.setNotificationSchedule(1, "t", "one", "x", 0L, 1000L);
        fireNextAlarm();
        plugin.setNotificationSchedule(2, "t", "two", "x", 0L, 2000L);
        plugin.setNotificationSchedule(3, "t", "three", "x", 0L, 3000L);

        // Removes only id 2's pending alarm, leaving id 3's at 3000.
        plugin.cancelNotificationSchedule(2);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(3000L, alarms.peekNextScheduledAlarm().triggerAtTime);

        plugin.cancelNotification(1);
        assertNull(shadowOf(notifications).getNotification(1));
        // Cancelling id 1's posted notification leaves id 3's queued schedule as the one list
        // entry.
        assertEquals(1, Notification.intentList.size());

        fireNextAlarm();
        // Id 3 has fired by now, and cancelNotificationAll clears both its notification and the
        // list.
        plugin.cancelNotificationAll();
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(Notification.intentList.isEmpty());
    }
}
