package com.google.ads.mediation.customevent;

/** Stand-in for AdMob's listener of a custom-event interstitial; AdMob hands it in. */
public interface CustomEventInterstitialListener {
    void onReceivedAd();

    void onFailedToReceiveAd();

    void onDismissScreen();
}
