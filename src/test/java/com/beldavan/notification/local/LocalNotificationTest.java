/*
 * Tests LocalNotification, whose static calls each set an RTC_WAKEUP alarm, allowed while idle,
 * for one id. Firing the alarm posts on the notification_channel channel with the app icon and an
 * immutable tap intent back to UnityPlayerActivity. Unlike the Notification plug-in, each id has
 * its own alarm, so the cancel test holds four alarms at once and fires them earliest first.
 */
package com.beldavan.notification.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.os.Looper;

import com.beldavan.hamsterrestaurant.R;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void startUnity() {
        UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        notifications = activity.getSystemService(NotificationManager.class);
    }

    private void fireNextAlarm() throws Exception {
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postsOnTheChannelWhenTheAlarmFires() throws Exception {
        long before = System.currentTimeMillis();
        // The 60 is a delay in seconds. The trigger lands 60000 ms after the call, bracketed by
        // clock readings taken before and after it.
        LocalNotification.setNotification(5, "title", "text", "sub", "info", 60, true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.allowWhileIdle);
        assertTrue(shadowOf(alarm.operation).isImmutable());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);

        fireNextAlarm();
        android.app.Notification posted = shadowOf(notifications).getNotification(5);
        assertEquals("notification_channel", posted.getChannelId());
        assertEquals(R.drawable.app_icon, posted.getSmallIcon().getResId());
        assertEquals("title", posted.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("text", posted.extras.getString(android.app.Notification.EXTRA_TEXT));
        assertEquals("sub", posted.extras.getString(android.app.Notification.EXTRA_SUB_TEXT));
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(posted.contentIntent).isImmutable());
    }

    @Test
    public void postsNothingForAnIdOfZero() throws Exception {
        // Id 0 still sets an alarm, but firing it posts nothing.
        LocalNotification.setNotification(0, "title", "text", "sub", "info", 1, false);
        fireNextAlarm();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void cancelsWhatItNames() throws Exception {
        // Ids 1 to 4 get delays of 1 to 4 seconds, so the alarms fire in id order and the two
        // fires post ids 1 and 2.
        for (int id = 1; id <= 4; id++) LocalNotification.setNotification(id, "t" + id, "x", "s", "i", id, false);
        fireNextAlarm();
        fireNextAlarm();

        // Removes id 3's pending alarm, leaving only id 4's.
        LocalNotification.cancelNotificationSchedule(3);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // For id 1 this removes the posted notification and for id 4 the still-pending alarm, so
        // only id 2's notification remains.
        LocalNotification.cancelNotification(new int[] {1, 4});
        assertNull(shadowOf(notifications).getNotification(1));
        assertEquals(1, shadowOf(notifications).size());
        assertNull(alarms.peekNextScheduledAlarm());

        // Clears the one notification left, id 2's.
        LocalNotification.cancelNotificationAll();
        assertEquals(0, shadowOf(notifications).size());
    }
}
