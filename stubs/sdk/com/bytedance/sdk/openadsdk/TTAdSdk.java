/*
 * Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which no registry here serves:
 * only the members this app calls. It serves no banner; a reward video "plays" on the main looper.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    private static TTAdManager manager;

    private TTAdSdk() {
    }

    /**
     * Context and config are ignored in this stub; the real SDK sets itself up from them.
     */
    public static synchronized void init(Context context, TTAdConfig config) {
        if (manager == null) {
            manager = new TTAdManager();
        }
    }

    /** Null until init has run, as with the real SDK. */
    public static TTAdManager getAdManager() {
        return manager;
    }
}
