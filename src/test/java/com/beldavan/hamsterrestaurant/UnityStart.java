/*
 * Plays Unity's and AdMob's parts against the plug-ins and prints what each produced, asserting
 * nothing. Scheduled notifications are fired one alarm at a time. An install referrer broadcast
 * then reaches a local ReferrerServer, followed by the Zucks interstitial and the custom event.
 * The server must listen on the port named in the referrer.url meta-data, because the receiver
 * posts there. It is stopped once its POST has been printed.
 */
package com.beldavan.hamsterrestaurant;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.beldavan.ad.ZucksInterstitial;
import com.beldavan.ad.ZucksMediation;
import com.beldavan.notification.local.LocalNotification;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.torsaria.referrer.ReferrerReceiver;
import com.unity3d.player.UnityPlayerActivity;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import server.ReferrerServer;

/**
 * Plays Unity's part (and AdMob's) against the plug-ins under Robolectric, with the
 * referrer server's stand-in on the port that the manifest's referrer.url names, and prints
 * what each plug-in produced. Run it with: mvn -q test -Dtest=UnityStart
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStart {
    @Test
    public void start() throws Exception {
        UnityPlayerActivity unity = Robolectric.setupActivity(UnityPlayerActivity.class);
        // This is the same meta-data entry the referrer receiver reads, so the server below binds
        // to the port the receiver will post to.
        String url = unity.getPackageManager().getApplicationInfo(unity.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("referrer.url");
        ReferrerServer server = new ReferrerServer(new URL(url).getPort());
        ShadowAlarmManager alarms = shadowOf(unity.getSystemService(AlarmManager.class));
        NotificationManager notifications = unity.getSystemService(NotificationManager.class);

        // Notifications, as Unity's scripts schedule them
        com.beldavan.notification.Notification notification = new com.beldavan.notification.Notification();
        long now = System.currentTimeMillis();
        // Both schedules use id 1, and the plug-in keeps one alarm per id, so Dinner's alarm is
        // set only after Lunch's has fired.
        notification.setNotificationSchedule(1, "Lunch", "Hamsters are hungry", "Come back to serve lunch", now, now + 60000);
        notification.setNotificationSchedule(1, "Dinner", "Hamsters are hungry", "Come back to serve dinner", now, now + 120000);
        // The 30 is a delay in seconds, as the LocalNotification test shows with 60 turning into a
        // trigger 60000 ms later.
        LocalNotification.setNotification(2, "Bonus", "Your daily bonus is ready", "Tap to collect", "1", 30, true);
        // The loop runs until no alarm is left, including alarms that firing another one sets, so
        // both id 1 schedules and the bonus get seen.
        while (alarms.peekNextScheduledAlarm() != null) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            // Offsets print in whole seconds, so a trigger 120000 ms ahead prints +120s.
            System.out.println("alarm due at +" + (alarm.triggerAtTime - now) / 1000 + "s fires");
            alarm.operation.send();
            // Delivers the broadcast that send queued on the main looper, so the notification is
            // posted before the list below is read.
            shadowOf(Looper.getMainLooper()).idle();
            // This lists every notification posted so far, not only the new one, so earlier ones
            // print again after each alarm.
            for (Notification posted : shadowOf(notifications).getAllNotifications()) {
                System.out.println("  shown: " + posted.extras.getString(Notification.EXTRA_TITLE)
                        + " / " + posted.extras.getString(Notification.EXTRA_TEXT)
                        + " (channel " + posted.getChannelId() + ")");
            }
        }

        // Install referrer, as Google Play broadcasts it, then Unity reads the type
        unity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3D3%26utm_medium%3Dcpc"));
        // The referrer extra is URL-encoded and decodes to utm_source=3&utm_medium=cpc; idling the
        // main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 20 seconds for the receiver's POST and prints null on a timeout.
        System.out.println("referrer server received: " + server.received.poll(20, TimeUnit.SECONDS));
        // ReferrerReceiverTest expects 3 here, the numeric utm_source the receiver saved.
        System.out.println("ReferrerReceiver.loadType() = " + ReferrerReceiver.loadType());
        server.stop();

        // Interstitial, as Unity's scripts drive it
        ZucksInterstitial interstitial = new ZucksInterstitial();
        interstitial.load("Interstitial", "12345");
        interstitial.show();

        // Custom event, as AdMob drives it
        ZucksMediation mediation = new ZucksMediation();
        mediation.requestInterstitialAd(new CustomEventInterstitialListener() {
            @Override public void onReceivedAd() { System.out.println("AdMob: onReceivedAd"); }
            @Override public void onFailedToReceiveAd() { System.out.println("AdMob: onFailedToReceiveAd"); }
            @Override public void onDismissScreen() { System.out.println("AdMob: onDismissScreen"); }
        }, unity, "interstitial", "MediaId=12345", new MediationAdRequest(), null);
        mediation.showInterstitial();

        // The log is never cleared during the run, so the interstitial's messages appear with any
        // the other plug-ins sent earlier.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Unity")) System.out.println("to Unity: " + log.msg);
    }
}
