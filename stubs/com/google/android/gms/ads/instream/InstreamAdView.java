// Stand-in for Google Mobile Ads' InstreamAdView: the ad's video ends AD_LENGTH_MS after the view shows it.
package com.google.android.gms.ads.instream;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.VideoController;

public class InstreamAdView extends FrameLayout {
    private static final long AD_LENGTH_MS = 5000;

    public InstreamAdView(Context context) {
        super(context);
    }

    public void setInstreamAd(final InstreamAd ad) {
        // Nothing is drawn; only the video's end is signalled, five seconds later.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            VideoController.VideoLifecycleCallbacks callbacks = ad.getVideoController().getVideoLifecycleCallbacks();
            if (callbacks != null) callbacks.onVideoEnd();
        }, AD_LENGTH_MS);
    }
}
