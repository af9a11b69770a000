/*
 * Runs the TV ad break in a fragment that TV2Activity puts over its hidden player. On creation it
 * inflates the break, focuses the shop button and loads one instream ad into the container. The
 * video ending and a failed load both call dismissAdBreak, which removes the fragment, shows the
 * player again and skips to the next item. The shop button opens ShopFragment with "isFromAdBreak"
 * set, and the shop then ends the break when it closes. The host must be a TV2Activity, because
 * every path casts getActivity() to it.
 */
package br.com.belvizo.babidiboo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.tv.TV2Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.instream.InstreamAd;
import com.google.android.gms.ads.instream.InstreamAdView;

/**
 * The TV ad break, shown over the hidden player. It offers the shop and ends when the ad does.
 */
public class AdBreakFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, as onCreateView requires; the fragment manager adds the view
        // to the container.
        View view = inflater.inflate(R.layout.fragment_ad_break, container, false);
        // Final so the load callback, which runs later, can add the ad view to it.
        final FrameLayout adContainer = view.findViewById(R.id.adContainer);

        View shopButton = view.findViewById(R.id.adShop);
        // Clicks arrive from the remote's center key too, because the button holds the focus.
        shopButton.setOnClickListener(v -> openShop());
        // the focus can move to the button only once the break is on screen
        shopButton.post(shopButton::requestFocus);

        // Loads asynchronously; the callback may fire after the shop has already ended the break.
        InstreamAd.load(getActivity(), "YOUR_AD_UNIT_ID", new AdRequest.Builder().build(), 2, new InstreamAd.InstreamAdLoadCallback() {
            @Override
            public void onInstreamAdLoaded(InstreamAd ad) {
                // The ad view is created only after a successful load, so the container stays
                // empty while loading and after a failure.
                InstreamAdView adView = new InstreamAdView(getActivity());
                adContainer.addView(adView);
                // The end of the video is the only normal way out of the break.
                ad.getVideoController().setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                    @Override
                    public void onVideoEnd() {
                        // If the fragment was already removed, dismissAdBreak returns at once.
                        dismissAdBreak();
                    }
                });
                // Hands the loaded ad to the view that is already in the container.
                adView.setInstreamAd(ad);
            }

            @Override
            public void onInstreamAdFailedToLoad(int reason) {
                // Without this the player would stay hidden with nothing in front of it.
                dismissAdBreak();
            }
        });

        return view;
    }

    private void openShop() {
        ShopFragment shop = new ShopFragment();
        Bundle args = new Bundle();
        // The shop reads this flag, so closing it also ends the break, as AdBreakTest checks.
        args.putBoolean("isFromAdBreak", true);
        shop.setArguments(args);
        ((TV2Activity) getActivity()).showFragment(shop, "shop", true);
    }

    /**
     * Ends the break: removes it, shows the player again and plays the next item
     */
    public void dismissAdBreak() {
        // The ad may end after the shop has already ended the break
        if (!isAdded()) {
            // Without this check, a second call would cast a null activity and remove the fragment
            // twice.
            return;
        }
        TV2Activity activity = (TV2Activity) getActivity();
        // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws when the
        // ad ends after the activity has saved its state.
        activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        // Undoes the hiding of the player, which is GONE for the whole break.
        activity.playbackController.playerView.setVisibility(View.VISIBLE);
        // The break follows a Next request, so playback resumes on the next item, not the one that
        // was paused.
        activity.skipToNextContent();
    }
}
