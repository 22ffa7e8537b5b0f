/*
 * Checks the Unity callbacks that ZucksInterstitial sends through AdInterstitialBase. It reads
 * them back from the lines the UnityPlayer stub logs under the tag Unity.
 */
package com.beldavan.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZucksInterstitialTest {
    @Before
    public void startUnity() {
        Robolectric.setupActivity(UnityPlayerActivity.class);
        // Drops log lines written during activity setup, so each test sees only its own messages.
        ShadowLog.clear();
    }

    static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void loadsAndShowsTheAd() {
        ZucksInterstitial ad = new ZucksInterstitial();
        // The extra field after the id still gives the full load, show and close sequence.
        ad.load("Interstitial", "12345,other");
        ad.show();
        assertEquals(List.of("Interstitial.onLoadStart()", "Interstitial.onLoadSuccess()",
                "Interstitial.onShowStart()", "Interstitial.onShowSuccess()",
                "Interstitial.onCloseStart()", "Interstitial.onCloseSuccess()"), unityMessages());
    }

    @Test
    public void failsToLoadWithoutAMediaId() {
        new ZucksInterstitial().load("NoParams", null);
        // A leading comma makes the first parameter empty, and the test expects that to fail just
        // as null params do.
        new ZucksInterstitial().load("EmptyId", ",other");
        ZucksInterstitial notLoaded = new ZucksInterstitial();
        // Showing an ad that was never loaded must send nothing, so only the two failures are
        // expected.
        notLoaded.show();
        assertEquals(List.of("NoParams.onLoadFailure()", "EmptyId.onLoadFailure()"), unityMessages());
    }
}
