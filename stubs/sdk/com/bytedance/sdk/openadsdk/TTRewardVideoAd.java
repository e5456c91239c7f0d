/*
 * Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which no registry here serves:
 * only the members this app calls. It serves no banner; a reward video "plays" on the main looper.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class TTRewardVideoAd {
    /** How long the stand-in's video "plays" before it completes. */
    public static final long VIDEO_MILLIS = 5000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String codeId;
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(String codeId) {
        this.codeId = codeId;
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /** Plays through as a real one would: shown now, then complete, reward and close, later. */
    public void showRewardVideoAd(Activity activity, TTAdConstant.RitScenes scene, String sceneName) {
        final RewardAdInteractionListener l = listener;
        if (l == null) {
            return;
        }
        // activity, scene and sceneName are ignored and nothing opens, unlike the real SDK, which
        // plays the video full screen.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                l.onAdShow();
            }
        });
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                l.onVideoComplete();
                l.onRewardVerify(true, 1, codeId, 0, "");
                l.onRewardArrived(true, 0, new Bundle());
                l.onAdClose();
            }
        }, VIDEO_MILLIS);
    }
}
