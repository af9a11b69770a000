// Stand-in for Google Mobile Ads' InstreamAd: no ad server here; a load hands back an ad on the main looper.
package com.google.android.gms.ads.instream;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;

public class InstreamAd {
    private final VideoController videoController = new VideoController();

    private InstreamAd() {}

    public static void load(Context context, String adUnitId, AdRequest adRequest, int orientation, final InstreamAdLoadCallback callback) {
        // Always succeeds, ignoring the ad unit ID, request and orientation;
        // onInstreamAdFailedToLoad is never called.
        new Handler(Looper.getMainLooper()).post(() -> callback.onInstreamAdLoaded(new InstreamAd()));
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public abstract static class InstreamAdLoadCallback {
        public void onInstreamAdLoaded(InstreamAd ad) {
        }

        public void onInstreamAdFailedToLoad(int errorCode) {
        }
    }
}
