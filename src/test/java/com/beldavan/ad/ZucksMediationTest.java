/*
 * Drives ZucksMediation the way AdMob would, with a request followed by a show. Each listener
 * callback is recorded in order, so the tests compare the whole sequence.
 */
package com.beldavan.ad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZucksMediationTest {
    /**
     * JUnit builds a new instance for each test, but the list is shared across calls within one
     * test, hence the clear between the two runs below.
     */
    private final List<String> events = new ArrayList<>();
    private final CustomEventInterstitialListener admob = new CustomEventInterstitialListener() {
        @Override public void onReceivedAd() { events.add("received"); }
        @Override public void onFailedToReceiveAd() { events.add("failed"); }
        @Override public void onDismissScreen() { events.add("dismiss"); }
    };

    private List<String> requestAndShow(String serverParameter) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ZucksMediation mediation = new ZucksMediation();
        // Only the server parameter varies between tests: a Key=Value string whose MediaId entry
        // carries the id.
        mediation.requestInterstitialAd(admob, activity, "label", serverParameter, new MediationAdRequest(), null);
        mediation.showInterstitial();
        return events;
    }

    @Test
    public void showsTheAdForTheMediaId() {
        assertEquals(List.of("received", "dismiss"), requestAndShow("MediaId=12345"));
    }

    @Test
    public void failsWithoutAMediaIdAndDismissesOnShow() {
        // Even after a failed request, show still reports dismiss to the listener.
        assertEquals(List.of("failed", "dismiss"), requestAndShow("Other=1"));
        events.clear();
        assertEquals(List.of("failed", "dismiss"), requestAndShow(null));
    }
}
