/*
 * Tests ReferrerReceiver against a local ReferrerServer. An install referrer broadcast is decoded,
 * and its utm_source is saved to shared preferences, posted once to the referrer.url address,
 * reported to Unity and passed to receivers named in meta-data. Each test gets a new server on a
 * free port. Setup points referrer.url at that server before any broadcast, since the receiver
 * reads the URL from meta-data.
 */
package com.torsaria.referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.ReferrerServer;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {
    /**
     * Forwarding target: it keeps the last intent it got in a static field the test reads.
     */
    public static class Forwarded extends BroadcastReceiver {
        static Intent received;

        @Override
        public void onReceive(Context context, Intent intent) {
            received = intent;
        }
    }

    private final ReferrerServer server;
    private Context context;
    private Bundle metaData;

    public ReferrerReceiverTest() throws Exception {
        // Port 0 lets the system choose a free port, which port() reads back.
        server = new ReferrerServer(0);
    }

    @Before
    public void startUnity() {
        context = Robolectric.setupActivity(UnityPlayerActivity.class);
        // Edits the package's own meta-data bundle, so values put here are what the receiver finds
        // when the broadcast arrives.
        metaData = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
        metaData.putString("referrer.url", "http://127.0.0.1:" + server.port() + "/insert_install_info");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Intent broadcast(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        if (referrer != null) intent.putExtra("referrer", referrer);
        context.sendBroadcast(intent);
        // Idling runs the receiver on the main looper before the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private SharedPreferences referrerPrefs() {
        return context.getSharedPreferences(ReferrerReceiver.SHARED_PREF_REFERRER, Context.MODE_PRIVATE);
    }

    @Test
    public void savesTheTypeAndPostsItOncePerInstall() throws Exception {
        // Decodes to utm_source=3&utm_medium=cpc; the 3 is what gets saved and posted.
        broadcast("utm_source%3D3%26utm_medium%3Dcpc");

        // Waits up to 20 seconds for the receiver's POST; a timeout gives null, which fails on the
        // next line.
        Map<String, String> fields = server.received.poll(20, TimeUnit.SECONDS);
        assertEquals("3", fields.get("referrer_type"));
        // A device id is sent even though the test supplies none.
        assertFalse(fields.get("device_id").isEmpty());
        assertEquals("3", referrerPrefs().getString(ReferrerReceiver.KEY_SOURCE_TYPE_STRING, null));
        assertEquals(3, ReferrerReceiver.loadType());
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(log -> log.msg.equals("Install Referrer.SaveType(3)")));

        // A second broadcast updates the saved type to 4 but posts nothing, since the install is
        // already marked as sent.
        broadcast("utm_source%3D4");
        assertNull(server.received.poll(1, TimeUnit.SECONDS));
        assertEquals(4, ReferrerReceiver.loadType());

        // After resetType, loadType falls back to -1.
        ReferrerReceiver.resetType();
        assertEquals(-1, ReferrerReceiver.loadType());
    }

    @Test
    public void forwardsTheBroadcastToTheReceiversInMetaData() {
        // The receiver passes the same intent on to the class that this meta-data entry names.
        metaData.putString("com.beldavan.referrer.ReferrerReceiver_1", Forwarded.class.getName());
        Forwarded.received = null;
        Intent sent = broadcast("utm_source%3D3");
        assertEquals(sent.getStringExtra("referrer"), Forwarded.received.getStringExtra("referrer"));
    }

    @Test
    public void sendsNothingWithoutAReferrerOrANumericSource() throws Exception {
        // A broadcast with no referrer extra still marks the install as sent.
        broadcast(null);
        assertTrue(referrerPrefs().getBoolean(ReferrerReceiver.KEY_SOURCE_SENT_STATUS, false));
        referrerPrefs().edit().clear().commit();
        // A non-numeric source is saved as text and marked sent, yet no POST is made and loadType
        // reads -1.
        broadcast("utm_source%3Dgoogle");
        assertTrue(referrerPrefs().getBoolean(ReferrerReceiver.KEY_SOURCE_SENT_STATUS, false));
        assertEquals("google", referrerPrefs().getString(ReferrerReceiver.KEY_SOURCE_TYPE_STRING, null));

        assertNull(server.received.poll(1, TimeUnit.SECONDS));
        assertEquals(-1, ReferrerReceiver.loadType());
    }

    @Test
    public void reportsWithoutPhoneStateAndBesideParametersWithNoValue() throws Exception {
        // Without the phone-state permission the receiver must still post. The referrer also
        // carries an empty utm_term and a bare gclid with no equals sign.
        shadowOf(context.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        broadcast("utm_source%3D3%26utm_term%3D%26gclid");

        Map<String, String> fields = server.received.poll(20, TimeUnit.SECONDS);
        assertEquals("3", fields.get("referrer_type"));
        assertEquals(3, ReferrerReceiver.loadType());
    }
}
