package jp.co.voyagegroup.android.fluct.jar;

import android.app.Activity;

/**
 * Stand-in for the ad network SDK's interstitial: a plain ad that, when shown, reports 0 (shown)
 * and then 2 (closed) to its callback.
 */
public class FluctInterstitial {
    public interface FluctInterstitialCallback {
        void onReceiveAdInfo(int result);
    }

    private FluctInterstitialCallback callback;

    public FluctInterstitial(Activity activity, String mediaId) {
    }

    public void setFluctInterstitialCallback(FluctInterstitialCallback callback) {
        this.callback = callback;
    }

    public void showIntersitialAd() {
        if (callback == null) return;
        callback.onReceiveAdInfo(0);
        callback.onReceiveAdInfo(2);
    }
}
