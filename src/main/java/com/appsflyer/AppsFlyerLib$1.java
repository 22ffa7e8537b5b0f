/*
 * Callback that implements t.c and merges a result map into a captured data map. On success it
 * stores the merged map as JSON for the context and then passes it to AppsFlyerLib. On error it
 * stores the unmerged map and notifies AppsFlyerLib.ॱˊ.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements t.c {
    private AppsFlyerLib appsFlyerLib;
    /**
     * This is the caller's own map, and ˊ changes it in place.
     */
    private Map data;
    /**
     * Weak, so this callback does not keep the context alive; once the context is cleared, saving
     * is skipped.
     */
    private WeakReference contextRef;

    AppsFlyerLib$1(AppsFlyerLib lib, Map map, WeakReference reference) {
        this.appsFlyerLib = lib;
        this.data = map;
        this.contextRef = reference;
    }

    @Override
    public final void ˊ(Map<String, String> map) {
        for (String key : map.keySet()) {
            // Incoming keys overwrite existing ones: data {a:1} merged with {a:2,b:3} becomes
            // {a:2,b:3}.
            this.data.put(key, map.get(key));
        }

        this.saveDeepLinkData(this.data);
        AppsFlyerLib.access$4100(this.data);
    }

    @Override
    public final void ˏ(String error) {
        // When that listener is null, nothing is saved either.
        if (AppsFlyerLib.ॱˊ != null) {
            this.saveDeepLinkData(this.data);
            AppsFlyerLib.ॱˊ.onAttributionFailure(error);
        }

    }

    private void saveDeepLinkData(Map<String, String> map) {
        if (this.contextRef.get() != null) {
            String json = (new JSONObject(map)).toString();
            AppsFlyerLib.access$2300((Context)this.contextRef.get(), "deeplinkAttribution", json);
        }

    }
}
