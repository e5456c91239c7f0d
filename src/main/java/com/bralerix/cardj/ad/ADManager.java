/*
 * A lazily created single instance carries the ad state between screens. initAD starts the SDK and
 * builds the loader, then loadRewardVideoAd requests a video whose load and cache callbacks fill
 * mttRewardVideoAd and mIsLoaded. goMain is read and reset by the splash screen.
 */
package com.bralerix.cardj.ad;

import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

/**
 * Holds the ad SDK's native loader and the preloaded reward video, and the flag that tells
 * SplashActivity whether to go on to MainActivity.
 */
public class ADManager {
    private static final String TAG = "ADManager";
    private static ADManager instance;

    public boolean goMain = true;
    public TTAdNative mTTAdNative;
    public TTRewardVideoAd mttRewardVideoAd;
    public boolean mIsLoaded;

    /**
     * Synchronized so two first calls cannot each create an instance.
     */
    public static synchronized ADManager getInstance() {
        if (instance == null) {
            instance = new ADManager();
        }
        return instance;
    }

    /**
     * Starts the SDK, creates the native loader and preloads a reward video.
     */
    public void initAD(Context context) {
        TTAdSdk.init(context.getApplicationContext(), new TTAdConfig.Builder()
                .appId("YOUR_AD_APP_ID")
                .appName("车载DJ")
                .build());
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(context.getApplicationContext());
        loadRewardVideoAd(context);
    }

    public void loadRewardVideoAd(Context context) {
        // Before initAD has run there is no loader, so the call does nothing.
        if (mTTAdNative == null) {
            return;
        }
        // Cleared first so callers see false from the start of a load until the cache callback.
        mIsLoaded = false;
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_REWARD_CODE_ID")
                .build();
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "reward video error " + code + " " + message);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // Arrives before the video is cached; on error the ad from an earlier load, if
                // any, stays in place.
                mttRewardVideoAd = ad;
            }

            @Override
            public void onRewardVideoCached() {
                mIsLoaded = true;
            }
        });
    }
}
