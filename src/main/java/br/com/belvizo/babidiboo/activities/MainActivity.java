/*
 * Drives the main player screen. It keeps the current channel's playlist in director, shows it in
 * a horizontal content list, and plays each item either as a video through VideoPlayerController
 * or as a game through GameController. Taps on next, play, lock, more and channel entries go
 * through playQueueItem or switchToChannel. These rotate the playlist, play a transition animation
 * and then, after a delay, enter game mode, cast mode or local video mode. Non-subscribers can get
 * an instream ad break between videos, gated by counters on the playback controller. A 3-second
 * idle timer hides the controls. State is shared through director, the static lockHeld and
 * isCasting flags, and the ChannelList and SubscriptionManager singletons. onCreate must build
 * views, the idle timer, the playlist and both controllers in a fixed order.
 */
package br.com.belvizo.babidiboo.activities;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.ZUApplication;
import br.com.belvizo.babidiboo.adapters.ChannelAdapter;
import br.com.belvizo.babidiboo.adapters.ContentAdapter;
import br.com.belvizo.babidiboo.fragments.OptionsContainerFragment;
import br.com.belvizo.babidiboo.fragments.ShopFragment2;
import br.com.belvizo.babidiboo.fragments.TutorialFragment;
import br.com.belvizo.babidiboo.model.Channel;
import br.com.belvizo.babidiboo.model.ChannelList;
import br.com.belvizo.babidiboo.model.Video;
import br.com.belvizo.babidiboo.model.VideoPlaylist;
import br.com.belvizo.babidiboo.session.SubscriptionManager;
import br.com.belvizo.babidiboo.support.GameController;
import br.com.belvizo.babidiboo.support.SoundManager;
import br.com.belvizo.babidiboo.support.VideoPlayerController;
import br.com.belvizo.babidiboo.support.ZUFirebaseInstance;
import br.com.belvizo.babidiboo.support.cast.CastSessionManager;
import br.com.belvizo.babidiboo.support.notification.AlarmReceiver;
import br.com.belvizo.babidiboo.support.purchase.BillingManager;
import br.com.belvizo.babidiboo.support.ui.ConnectionHelper;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.VideoController;

import com.google.android.gms.tasks.Task;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends BaseActivity implements ConnectionHelper.ConnectionListener {

    /**
     * Playlist of the current channel. getFirstVideo decides between game mode and video mode, and
     * index 1 of getVideos is the item every next path hands to playQueueItem. It is rebuilt by
     * loadChannelContent and replaced by the saved copy in restoreState.
     */
    public VideoPlaylist director;
    LottieAnimationView logoAnimation;
    public LottieAnimationView moreButton;
    LottieAnimationView lockButton;
    LottieAnimationView pauseButton;
    LottieAnimationView nextButton;
    TextView lockText;
    ImageView channelThumb;
    ImageView contentThumb;
    RecyclerView channelList;
    RecyclerView contentList;
    public GameController gameController;
    LottieAnimationView confettiAnimation;
    /**
     * Set on every press of the lock button and cleared only when the 1.5 s hold timer finishes.
     * After a short tap it stays true, so onClickPlayer keeps moreButton hidden until the next
     * full hold unlocks. Being static, it is shared by every instance of this activity.
     */
    public static boolean lockHeld = false;
    public View primaryControls;
    public View expandedControls;
    public View gameOverlay;
    /**
     * Created by createIdleTimer. restartIdleTimer and showMenu dereference it, so it must exist
     * before either runs.
     */
    public CountDownTimer idleTimer;
    /**
     * Routes play and pause to the cast session and sends queue changes to enterCastMode instead
     * of resetToVideoMode. It is only read in this class and is shared statically.
     */
    public static boolean isCasting = false;
    private com.google.android.gms.ads.instream.InstreamAd instreamAd;
    private com.google.android.gms.ads.instream.InstreamAdView adBreakView;
    /**
     * Guards playAdBreakOrContent, so instreamAd is only used after a successful load callback has
     * stored it.
     */
    private boolean adLoaded = false;
    /**
     * Created in restoreState together with gameController. The lifecycle callbacks and
     * handleIntent use it without a null check.
     */
    public VideoPlayerController playbackController;
    LottieAnimationView tvTransitionAnimation;
    LottieAnimationView channelTransitionAnimation;
    View channelChangeView;
    ImageView channelImageView;
    TextView channelNameView;

    /**
     * Handles a deep link: subscribers switch to the channel named by the
     * last path segment, everyone else is sent to the shop.
     */
    private void handleIntent() {
        // Uses the activity's current intent, which onNewIntent replaces before calling here. A
        // launch without data returns at once.
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data == null) return;
        Log.i("TESTELINK", " - Link chamado - " + data.toString());
        // The last path segment is taken as the channel id, so a link ending in /abc selects the
        // channel whose id equals abc, ignoring case.
        String switchChannelId = data.getLastPathSegment();

        if (SubscriptionManager.getInstance().hasActiveSubscription()) {
            switchChannelById(switchChannelId);
        } else {
            // The shop opens with shouldResumeVideo true after pausing playback, so closing it can
            // resume the video, and it is put on the back stack under the tag "shop".
            Fragment fragment = new ShopFragment2();
            Bundle args = new Bundle();
            args.putBoolean("isGamePlaying", false);
            args.putBoolean("shouldResumeVideo", true);
            playbackController.pause();
            fragment.setArguments(args);
            replaceFragmentSlide(fragment, "shop", true);
        }
    }

    /**
     * Shows the primary controls, restarts the 3 s idle countdown so they hide again if untouched,
     * and switches the logo to the full-opacity white menu look.
     */
    public void showMenu() {
        primaryControls.setVisibility(View.VISIBLE);
        restartIdleTimer();
        setModeOverlay("menu");
    }

    /**
     * Shows the loaded ad break if possible, otherwise moves on to the next item.
     */
    public void startAdBreak() {
        // Ad or content, the choice and the advance both happen in playAdBreakOrContent; this is
        // only the entry point used by onClickNext.
        playAdBreakOrContent();
    }

    /**
     * Leaves cast/game mode and starts playing the first video locally.
     */
    public void resetToVideoMode() {
        // Leaves cast and game presentation and starts local playback of director's first item. It
        // hides every control panel, so the user sees only the video until they tap the player.
        findViewById(R.id.castBg).setVisibility(View.GONE);
        // playVideo loads the item and onVideoStarted reports it to the controller; play near the
        // end starts it after the overlays are cleared.
        playbackController.playVideo(director.getFirstVideo());
        playbackController.onVideoStarted(director.getFirstVideo());
        SoundManager.getInstance().resetPlaylist();
        gameOverlay.setVisibility(View.GONE);
        gameController.clearGame();
        moreButton.setVisibility(View.GONE);
        primaryControls.setVisibility(View.GONE);
        expandedControls.setVisibility(View.GONE);
        playbackController.play();
        // true selects the video look for the more button: white circle and black plus.
        tintMoreButton(true);
    }

    /**
     * Touch handling for the lock button: holding it for 1.5 s unlocks the
     * controls, a short tap locks them or toggles the lock hint text.
     */
    public View.OnTouchListener createLockTouchListener() {
        // Lock logic. ACTION_DOWN sets lockHeld and starts a 1.5 s timer. Releasing early cancels
        // it, and with the button unlocked that tap locks it, hiding pause, more and next; with it
        // locked the tap only toggles the hint text. Holding to the end runs onFinish, which
        // clears lockHeld and unlocks. The release that follows then goes to the second ACTION_UP
        // block. Returning false leaves the event unconsumed.
        return new View.OnTouchListener() {
            // A fresh timer is created on each press; the field lets the matching release cancel
            // it.
            CountDownTimer timer;

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // lockHeld is still true here only if the hold timer has not finished, so this
                    // is a short tap.
                    if (lockHeld) {
                        timer.cancel();
                        timer = null;
                        restartIdleTimer();
                        // Not selected means unlocked. The animation plays forward and the button
                        // becomes selected, which is the locked state.
                        if (!lockButton.isSelected()) {
                            lockButton.setSpeed(1);
                            lockButton.playAnimation();
                            lockButton.setSelected(true);
                            pauseButton.setVisibility(View.GONE);
                            moreButton.setVisibility(View.GONE);
                            nextButton.setVisibility(View.GONE);
                        } else {
                            if (lockText.getVisibility() == View.VISIBLE) {
                                lockText.setVisibility(View.GONE);
                            } else {
                                lockText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                // Reached after a completed hold. onFinish has already cleared lockHeld and
                // unlocked, so this only cancels the spent timer and restarts the idle countdown.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!lockHeld) {
                        timer.cancel();
                        restartIdleTimer();
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lockHeld = true;
                    // 1500 ms total with 100 ms ticks. Ticks do nothing; only onFinish matters.
                    timer = new CountDownTimer(1500, 100) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            // The check skips the unlock if lockHeld was cleared before the timer
                            // ran out.
                            if (lockHeld) {
                                lockHeld = false;
                                // Negative speed plays the lock animation in reverse back to the
                                // open padlock, undoing the forward play used when locking.
                                lockButton.setSpeed(-1);
                                lockButton.playAnimation();
                                lockButton.setSelected(false);
                                pauseButton.setVisibility(View.VISIBLE);
                                moreButton.setVisibility(View.VISIBLE);
                                nextButton.setVisibility(View.VISIBLE);
                                lockText.setVisibility(View.GONE);
                                restartIdleTimer();
                            }
                        }
                    }.start();
                }
                return false;
            }
        };
    }

    /**
     * Replaces the fragment in frag_container with a slide animation and
     * optionally adds it to the back stack under {@code tag}.
     */
    public void replaceFragmentSlide(Fragment newFragment, String tag, boolean addToBackStack) {
        // The transaction is committed with commitAllowingStateLoss, so it also goes through after
        // onSaveInstanceState, for example when a deep link arrives; such a change may be lost if
        // the activity is recreated.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            // Without the back stack entry, onClickClose or the back key cannot remove the
            // fragment.
            transaction.addToBackStack(tag);
        }
        // The four animators are enter, exit, pop enter and pop exit, so the same slide is used
        // when the back stack is popped.
        transaction.setCustomAnimations(R.animator.slide_up, R.animator.slide_down, R.animator.slide_up, R.animator.slide_down);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.frag_container, newFragment, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Builds the playlist of a channel, fills the content list with it and
     * shows the thumbnail of its first item.
     */
    public void loadChannelContent(Channel item) {
        //seta os videos
        director = new VideoPlaylist(item);
        // A fresh horizontal layout manager and adapter are built each time because the adapter
        // takes the playlist's list as it is now.
        LinearLayoutManager contentLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        contentList.setLayoutManager(contentLayoutManager);
        contentList.setAdapter(new ContentAdapter(this, director.getVideos()));

        // Games use a bundled drawable whose resource name is the item's asset; getIdentifier
        // returns 0 when no drawable has that name.
        if (director.getFirstVideo().getType().equals("game")) {
            int imageId = getResources().getIdentifier(director.getFirstVideo().getAsset(), "drawable", ZUApplication.getAppContext().getPackageName());
            contentThumb.setImageResource(imageId);
        } else {
            // Videos use a remote thumbnail. Only the asset fills the single placeholder, and
            // Picasso loads it asynchronously into contentThumb.
            String imgUrl = String.format("https://thumbs.example/thumbs/%s/thumb.png", director.getFirstVideo().getAsset(), director.getFirstVideo().getId());
            Picasso.with(this).load(imgUrl).into(contentThumb);
        }
    }

    /**
     * The playlist is changed in place and the adapter is rebuilt. The list then reflects games
     * being removed, for example while casting, or added back.
     */
    public void updateQueue(boolean showGames) {
        if(!showGames) {
            director.removeGames();
            contentList.setAdapter(new ContentAdapter(this, director.getVideos()));
        } else {
            director.addGameVideos();
            contentList.setAdapter(new ContentAdapter(this, director.getVideos()));

        }
    }

    /**
     * Advances the playlist to its second item and refreshes the thumbnail and list. Playback is
     * not started, and the thumbnail is always loaded as a remote video image, even for a game
     * item.
     */
    public void showNextContent(){
        director.rotateVideos(director.getVideos().get(1), 1);
        String imgUrl = String.format("https://thumbs.example/thumbs/%s/thumb.png", director.getFirstVideo().getAsset(), director.getFirstVideo().getId());
        Picasso.with(this).load(imgUrl).into(contentThumb);
        contentList.setAdapter(new ContentAdapter(this, director.getVideos()));
    }

    /**
     * Does nothing unless a fragment tagged "tutorial" exists. Unlike the two replace helpers, it
     * commits with commit rather than commitAllowingStateLoss.
     */
    public void dismissTutorial() {
        if(getSupportFragmentManager().findFragmentByTag("tutorial") != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(getSupportFragmentManager().findFragmentByTag("tutorial"));
            transaction.commit();
        }
    }


    //Inicia ou reseta o temporizador de inatividade
    public void restartIdleTimer() {
        // Cancel then start makes the countdown begin again from the full 3 s. A tap at 2.9 s
        // therefore pushes the hide back to 3 s after that tap.
        idleTimer.cancel();
        idleTimer.start();
    }

    public void loadInterstitialAd() {
        // The callback only records the result. Nothing is shown here; playAdBreakOrContent shows
        // the ad later when next is pressed.
        com.google.android.gms.ads.instream.InstreamAd.load(this, "YOUR_AD_UNIT_ID",
                new com.google.android.gms.ads.AdRequest.Builder().build(), 2, new com.google.android.gms.ads.instream.InstreamAd.InstreamAdLoadCallback() {

            @Override
            public void onInstreamAdLoaded(com.google.android.gms.ads.instream.InstreamAd ad) {
                super.onInstreamAdLoaded(ad);
                // playAdBreakOrContent checks adLoaded before it touches instreamAd.
                instreamAd = ad;
                // The flag is set after instreamAd so the guard in playAdBreakOrContent never sees
                // true with a null ad.
                adLoaded = true;
            }

            @Override
            public void onInstreamAdFailedToLoad(int reason) {
                super.onInstreamAdFailedToLoad(reason);
                // A failed load leaves no usable ad, so the next ad check falls through to plain
                // content.
                adLoaded = false;
                Log.e("MyActivity", "Ad failed to load! Error Code:");
            }
        });
    }

    public void skipAdAndPlay() {
        // Clearing advanceAllowed makes the onClickNext ad condition false until something sets it
        // back. Then the next item at index 1 plays.
        playbackController.advanceAllowed = false;
        playQueueItem(director.getVideos().get(1), 1);
    }


    public void showLoadingVideo(){
        findViewById(R.id.loadVideoLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Subscribers never request an ad. onCreate calls this from the Mobile Ads initialization
     * callback, so loading waits for the SDK.
     */
    public void loadAdIfNotPremium() {
        if(! SubscriptionManager.getInstance().hasActiveSubscription()) {
            loadInterstitialAd();
        }
    }

    //Switches the player to cast mode: videos only, local playback paused
    public void enterCastMode() {
        // Games are dropped from the playlist before the cast queue is loaded, so the receiver
        // gets only videos and the content list matches it.
        director.removeGames();
        contentList.setAdapter(new ContentAdapter(this, director.getVideos()));
        CastSessionManager.getInstance().loadMediaQueue();
        findViewById(R.id.castBg).setVisibility(View.VISIBLE);
        // Local playback is paused and the player shows its loading state, while castBg covers the
        // video area.
        playbackController.pause();
        playbackController.showLoading();
        gameOverlay.setVisibility(View.GONE);
        gameController.clearGame();
        moreButton.setVisibility(View.GONE);
        primaryControls.setVisibility(View.GONE);
        expandedControls.setVisibility(View.GONE);
        tintMoreButton(true);
    }

    /**
     * Shows the cast background, then restarts local playback of the first item through
     * resetToVideoMode.
     */
    public void showCastBackground() {
        findViewById(R.id.castBg).setVisibility(View.VISIBLE);
        resetToVideoMode();
    }

    public void onClickClose(View v) {
        // Both the support and the framework fragment managers are popped. Fragments added through
        // the helpers here live in the support manager.
        getSupportFragmentManager().popBackStack();
        getFragmentManager().popBackStack();
    }

    /**
     * Opens the options panel. A running game is finished and flagged with isGamePlaying. A video
     * records whether it was playing in shouldResumeVideo before being paused, so the panel can
     * decide whether to resume it.
     */
    public void onClickConfig(View view) {
        ((LottieAnimationView) view).playAnimation();
        Fragment optionsFragment = new OptionsContainerFragment();
        Bundle args = new Bundle();
        if (director.getFirstVideo().getType().equals("game")) {
            args.putBoolean("isGamePlaying", true);
            gameController.finishGame();
        } else {
            args.putBoolean("shouldResumeVideo", playbackController.isPlaying());
            playbackController.pause();
        }
        optionsFragment.setArguments(args);
        replaceFragmentSlide(optionsFragment, "options", true);
    }

    /**
     * moreButton selected means the expanded panel is open. Collapsing reverses the animations
     * and, for videos only, brings back the primary menu. Expanding hides the primary controls and
     * shows the expanded ones. View changes are posted to the views' queues, so they run after the
     * current touch handling.
     */
    public void onClickMoreContent(View v) {
        if (moreButton.isSelected()) {
            moreButton.setSpeed(-1);
            moreButton.playAnimation();
            moreButton.setSelected(false);

            // Games keep the primary menu hidden, so only videos get showMenu on collapse.
            if (!director.getFirstVideo().getType().equals("game")) {
                primaryControls.post(new Runnable() {
                    @Override
                    public void run() {
                        showMenu();
                    }
                });
            }
                expandedControls.post(new Runnable() {
                    @Override
                    public void run() {
                        expandedControls.setVisibility(View.GONE);
                    }
                });

                logoAnimation.setSpeed(-1);
                logoAnimation.playAnimation();
                logoAnimation.setSelected(false);
                // The countdown restarts only on collapse. While the expanded panel is visible,
                // the idle timer's onFinish leaves everything in place.
                restartIdleTimer();

        } else {
            moreButton.setSpeed(1);
            moreButton.playAnimation();
            moreButton.setSelected(true);

                expandedControls.post(new Runnable() {
                    @Override
                    public void run() {
                        expandedControls.setVisibility(View.VISIBLE);
                    }
                });
                primaryControls.post(new Runnable() {
                    @Override
                    public void run() {
                        primaryControls.setVisibility(View.GONE);
                    }
                });
                logoAnimation.setSpeed(1);
                logoAnimation.playAnimation();
                logoAnimation.setSelected(true);
            }
    }

    /**
     * Advances to the next item. A non-null view is the tapped button, and the advance waits for
     * its animation to end. A null view advances at once. Non-subscribers get an ad break when
     * lastDisplayMode is a non-zero multiple of displayMode, advanceAllowed is set and the current
     * item is not a game. Example: with displayMode 3, counts 3 and 6 start an ad break, while 4
     * plays the item at index 1 directly.
     */
    public void onClickNext(View view) {

        if (view != null) {
            final LottieAnimationView buttonNext = (LottieAnimationView) view;
            buttonNext.playAnimation();
            buttonNext.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if(! SubscriptionManager.getInstance().hasActiveSubscription()) {
                        if (playbackController.lastDisplayMode != 0 && playbackController.lastDisplayMode % playbackController.displayMode == 0 && playbackController.advanceAllowed && !director.getFirstVideo().getType().equals("game")) {
                            MainActivity.this.startAdBreak();
                        } else {
                            MainActivity.this.playQueueItem(director.getVideos().get(1), 1);
                        }
                    } else {
                            MainActivity.this.playQueueItem(director.getVideos().get(1), 1);
                    }

                    // Each tap adds a new listener, so this one removes all of them once it has
                    // run. Otherwise a later tap would advance several times.
                    buttonNext.removeAllAnimatorListeners();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

        } else {
            // Same decision as in the animation listener, run synchronously because there is no
            // button to animate.
            if(! SubscriptionManager.getInstance().hasActiveSubscription()) {
                if (playbackController.lastDisplayMode != 0 && playbackController.lastDisplayMode % playbackController.displayMode == 0 && playbackController.advanceAllowed && !director.getFirstVideo().getType().equals("game")) {
                    MainActivity.this.startAdBreak();
                } else {
                    MainActivity.this.playQueueItem(director.getVideos().get(1), 1);
                }
            }else{
                MainActivity.this.playQueueItem(director.getVideos().get(1), 1);
            }
        }

        // With a null view, playQueueItem has already rotated the playlist, so this checks the new
        // first item. With a button, the rotation has not happened yet and the old item is
        // checked. Only video items count toward the ad interval.
        if (director.getFirstVideo().getType().equals("video")) {
            playbackController.lastDisplayMode++;
        }
        // Set right after the advance is dispatched. playAdBreakOrContent clears it when it falls
        // through or when an ad ends, so an advance straight after an ad does not trigger another
        // ad.
        playbackController.advanceAllowed = true;

        // A selected logo means the expanded panel look is active; both animations are reversed so
        // the next item starts collapsed.
        if (logoAnimation.isSelected()) {
            logoAnimation.setSpeed(-1);
            logoAnimation.playAnimation();
            logoAnimation.setSelected(false);
            moreButton.setSpeed(-1);
            moreButton.playAnimation();
            moreButton.setSelected(false);
        }
        //dismisses the tutorial
        dismissTutorial();
    }

    public void onClickPlay(View v) {
        LottieAnimationView playButton = (LottieAnimationView) v;
        // Selected means playing; the else branch starts playback locally or on the cast device.
        if (playButton.isSelected()) {
            // Selected means playing. While casting, play and pause go to the cast session instead
            // of playbackController.
            if (isCasting) {
                CastSessionManager.getInstance().syncPlayback(false);
            } else {
                // The icon flips to paused only for local playback; in the casting case only the
                // session is told to pause.
                playButton.setSpeed(-1);
                playButton.playAnimation();
                playButton.setSelected(false);
                playbackController.pause();
            }
        } else {
            playButton.setSpeed(1);
            playButton.playAnimation();
            playButton.setSelected(true);
            if (isCasting) {
                CastSessionManager.getInstance().syncPlayback(true);
            } else {
                playbackController.play();
            }
        }
        // Any play or pause tap counts as activity, so the controls stay up another 3 s.
        restartIdleTimer();
    }

    /**
     * Tapping the player toggles the controls. Hiding them also restores the dimmed video logo.
     * Showing them keeps the more button hidden while lockHeld is true, which covers the locked
     * state after a short tap on the lock.
     */
    public void onClickPlayer(View v) {
        if (primaryControls.getVisibility() == View.VISIBLE) {
            primaryControls.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            setModeOverlay("video");
        } else {
            showMenu();
            if(!lockHeld){
                moreButton.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the app-wide television flag to false.
        ZUApplication.isTelevision = false;

        // Iniciando SDK do admob
        RequestConfiguration.Builder reqConfig = MobileAds.getRequestConfiguration().toBuilder();
        reqConfig.setTagForChildDirectedTreatment(1);
        reqConfig.setMaxAdContentRating("G");
        MobileAds.setRequestConfiguration(reqConfig.build());
        MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {
                //criou o sdk
                loadAdIfNotPremium();
            }
        });

        // The layout must be set before bindViews calls findViewById.
        setContentView(R.layout.activity_main);

        // The order below matters. Views must be bound before anything touches them, and the idle
        // timer must exist before restartIdleTimer is called. loadChannelContent builds the
        // director that restoreState reads on a fresh start. restoreState creates playbackController and
        // gameController, so handleIntent, which uses playbackController, runs last.
        bindViews();
        setupCast();
        enableImmersiveMode(getWindow().getDecorView());
        BillingManager.getInstance().bind(this);
        fetchRemoteConfig();
        createIdleTimer();
        scheduleNotifications();
        attachLockListener();
        showTutorialIfNeeded();
        setupChannelList();
        loadChannelContent(ChannelList.getInstance().getCurrentChannel());
        restoreState(savedInstanceState);
        handleIntent();



    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controllers were created in restoreState and are released here. Billing is unbound
        // to match the bind in onCreate.
        playbackController.release();
        gameController.release();
        BillingManager.getInstance().unbind(this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so handleIntent reads the new link instead of the
        // launch intent.
        setIntent(intent);
        handleIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseAndRemember pairs with resume in onResume. The game is finished rather than paused,
        // and every listener registered in onResume is removed so callbacks do not reach a paused
        // screen.
        playbackController.pauseAndRemember();
        gameController.finishGame();
        BillingManager.getInstance().unregisterReceiver(this);
        CastSessionManager.getInstance().removeSessionListener();
        ((ZUApplication)ZUApplication.getAppContext()).setConnectionListener(null);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onStart and after onCreate, where restoreState has already swapped in the
        // saved director.
        super.onRestoreInstanceState(savedInstanceState);
        // The framework calls this only with a saved state, after onCreate has created
        // playbackController. The keys must match those written in onSaveInstanceState, and a missing
        // WAS_PLAYING counts as paused.
        playbackController.seekTo(savedInstanceState.getLong("VIDEO_POSITION"));
        if(!savedInstanceState.getBoolean("WAS_PLAYING", false)) {
            playbackController.pause();
        }

        // Rebuilds the content list and thumbnail from the restored director, the same way
        // loadChannelContent does, without creating a new playlist.
        LinearLayoutManager contentLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        contentList.setLayoutManager(contentLayoutManager);
        contentList.setAdapter(new ContentAdapter(this, director.getVideos()));
        if (director.getFirstVideo().getType().equals("game")) {
            int imageId = getResources().getIdentifier(director.getFirstVideo().getAsset(), "drawable", ZUApplication.getAppContext().getPackageName());
            contentThumb.setImageResource(imageId);
        } else {
            String imgUrl = String.format("https://thumbs.example/thumbs/%s/thumb.png", director.getFirstVideo().getAsset(), director.getFirstVideo().getId());
            Picasso.with(this).load(imgUrl).into(contentThumb);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause. Playback and the game timer resume, and the billing, connection and
        // cast listeners are registered again.
        playbackController.resume();
        gameController.resumeTimer();

        BillingManager.getInstance().registerReceiver(this);
        ((ZUApplication)ZUApplication.getAppContext()).setConnectionListener(this);
        // The offline banner is set from the current state at once, rather than waiting for
        // onConnectionChanged.
        if(!ConnectionHelper.isConnected(this)){
            findViewById(R.id.offlineMessage).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.offlineMessage).setVisibility(View.GONE);
        }
        CastSessionManager.getInstance().addSessionListener();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys written here are read back by onRestoreInstanceState (VIDEO_POSITION, WAS_PLAYING)
        // and by restoreState (DIRECTOR). Renaming one means renaming it in both places.
        outState.putLong("VIDEO_POSITION", playbackController.getPosition());
        outState.putSerializable("DIRECTOR", director);
        outState.putSerializable("CHANNEL_MANAGER", ChannelList.getInstance());
        outState.putBoolean("WAS_PLAYING", playbackController.isPlaying());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Immersive mode is applied on every start and again in onWindowFocusChanged whenever
        // focus returns.
        enableImmersiveMode(getWindow().getDecorView());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs or fragments that take the window, so the offline banner is
        // refreshed as well.
        if (hasFocus) {
            enableImmersiveMode(getWindow().getDecorView());
            if(!ConnectionHelper.isConnected(this)){
                findViewById(R.id.offlineMessage).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.offlineMessage).setVisibility(View.GONE);
            }

        }

    }


    /**
     * Plays the game confetti forward from its current frame, which is driven by whoever calls it.
     */
    public void playConfetti(){
        confettiAnimation.setSpeed(1);
        confettiAnimation.playAnimation();
    }


    //TV transition animation
    public void playTvTransition () {
        // The animation view is visible only while the transition runs; the listener hides it at
        // the end.
        tvTransitionAnimation.setVisibility(View.VISIBLE);
        tvTransitionAnimation.setSpeed(1);
        tvTransitionAnimation.addAnimatorListener(new Animator.AnimatorListener() { //Just listen the transition end
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                tvTransitionAnimation.setVisibility(View.GONE);
                // Each transition adds a new listener, so this one goes once it has run.
                tvTransitionAnimation.removeAnimatorListener(this);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        tvTransitionAnimation.playAnimation();
    }

    //Config the casting button
    public void setupCast(){
        // The cast manager gets this activity and the route button, which it needs to open
        // sessions and update the screen.
        CastSessionManager.getInstance().attachActivity(this);
        MediaRouteButton mediaRouteButton = findViewById(R.id.media_route_button);
        CastSessionManager.getInstance().attachMediaRouteButton(mediaRouteButton);
    }

    /**
     * The channel strip lists only the channels other than the current one. The current channel's
     * icon is the drawable named "ch_" plus its slug, so slug abc uses ch_abc.
     */
    public void setupChannelList() {
        LinearLayoutManager channelLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        channelList.setLayoutManager(channelLayoutManager);
        channelList.setAdapter(new ChannelAdapter(this, ChannelList.getInstance().getOtherChannels()));

        int imageId = getResources().getIdentifier("ch_" + ChannelList.getInstance().getCurrentChannel().getSlug(), "drawable", ZUApplication.getAppContext().getPackageName());
        channelThumb.setImageResource(imageId);
    }




    public void createIdleTimer() {
        // Total and tick interval are both 3000 ms, so onTick does nothing and only onFinish acts,
        // 3 s after the last restart.
        idleTimer = new CountDownTimer(3000, 3000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Nothing is hidden while the expanded panel is open. For games only the primary
                // controls hide, and the more button and game logo stay.
                if (expandedControls.getVisibility() == View.GONE) {
                    primaryControls.setVisibility(View.GONE);
                    if (director.getFirstVideo().getType().equals("video")) {
                        moreButton.setVisibility(View.GONE);
                        setModeOverlay("video");
                    }
                }
            }
        };
    }

    // FCM & Scheduler Local Push
    public void scheduleNotifications() {
        // Runs only with Play Services present and the useFirebase preference set, which defaults
        // to false.
        if (checkPlayServices() && getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("useFirebase", false)) {
            startService(new Intent(getApplicationContext(), ZUFirebaseInstance.class));
            int pushCount = getSharedPreferences(getPackageName(), MODE_PRIVATE).getInt(AlarmReceiver.pushLocalKey, 0);
            // Scheduling stops once the count stored under AlarmReceiver.pushLocalKey reaches 5.
            if (pushCount < 5) {
                AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                Calendar calendar = Calendar.getInstance();
                // Only the hour is set, so minutes and seconds are kept. Called at 09:41:07, the
                // first alarm fires at 18:41:07 and then every AlarmManager.INTERVAL_DAY. Once
                // that time has come, the first alarm is the next day's.
                calendar.set(Calendar.HOUR_OF_DAY, 18);
                if (calendar.getTimeInMillis() <= System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);
                Intent intent = new Intent(this, AlarmReceiver.class);
                // The same request code 0 and target every time, with FLAG_UPDATE_CURRENT, give
                // one shared PendingIntent. setRepeating with it replaces the earlier alarm
                // instead of adding another on each launch.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
            }
        }
    }

    public void attachLockListener() {
        // The lock button uses raw touch events rather than clicks, because the press duration
        // decides between lock and unlock.
        lockButton.setOnTouchListener(createLockTouchListener());
    }


    public void fetchRemoteConfig() {
        // Defaults from the XML resource apply until a fetch is activated.
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults);
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Activation runs on completion whether or not the fetch succeeded. The
                // subscription id is only logged here.
                com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().activateFetched();
                Log.i("CONFIG :  ", com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString("monthly_subscription_ID"));
            }
        });
    }

    public void showTutorialIfNeeded() {
        // The preferences file is named after the package; the flag is read with a default of
        // false, so a fresh install shows the tutorial.
        SharedPreferences sp = getSharedPreferences(ZUApplication.getAppContext().getPackageName(), MODE_PRIVATE);
        //If the app didnt made the tutorial yet
        if (!sp.getBoolean("didShowedTutorial", false)) {
            // Not added to the back stack, so back does not return to it; dismissTutorial removes
            // it by its tag.
            replaceFragmentSlide(new TutorialFragment(), "tutorial", false);
        }
    }

    public void bindViews() {
        // Every field used by the click handlers and timers is bound here, so this must run right
        // after setContentView and before any other setup.
        logoAnimation = findViewById(R.id.logo);
        primaryControls = findViewById(R.id.primary_controls);
        expandedControls = findViewById(R.id.expanded_controls);
        moreButton = findViewById(R.id.moreContent);
        lockButton = findViewById(R.id.lock);
        pauseButton = findViewById(R.id.pause);
        nextButton = findViewById(R.id.next);
        lockText = findViewById(R.id.lockText);
        channelList = findViewById(R.id.channelList);
        channelThumb = findViewById(R.id.currentChannel);
        contentList = findViewById(R.id.contentList);
        contentThumb = findViewById(R.id.currentContent);
        gameOverlay = findViewById(R.id.gameOverlay);
        confettiAnimation = findViewById(R.id.gameConfetti);
        tvTransitionAnimation = findViewById(R.id.tvTransition);

        //channel transition
        channelChangeView = findViewById(R.id.channelChangeView);
        channelTransitionAnimation = findViewById(R.id.tvChannelTransition);
        channelImageView = findViewById(R.id.channelImage);
        channelNameView = findViewById(R.id.channelName);
    }



    public void playAdBreakOrContent() {
        // Shows the stored ad only for non-subscribers with a loaded ad. Otherwise it restores the
        // logo and plays the item at index 1. Either way advanceAllowed ends up false, either at
        // once or when the ad ends.
        if (adLoaded && !SubscriptionManager.getInstance().hasActiveSubscription()) {
            logoAnimation.setVisibility(View.INVISIBLE);
            // The ad view is sized from the container's layout params, then added to the
            // container.
            adBreakView = new com.google.android.gms.ads.instream.InstreamAdView(this);
            final FrameLayout adContainer = findViewById(R.id.adBreakContainer);
            adBreakView.setLayoutParams(adContainer.getLayoutParams());
            adContainer.addView(adBreakView);
            playbackController.pause();
            // The end callback is set before the ad is attached to the view. When the ad ends, it
            // removes the view, restores the logo and advances to index 1.
            instreamAd.getVideoController().setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    super.onVideoEnd();
                    adContainer.removeView(adBreakView);
                    logoAnimation.setVisibility(View.VISIBLE);
                    playbackController.advanceAllowed = false;
                    playQueueItem(director.getVideos().get(1), 1);
                }
            });
            adBreakView.setInstreamAd(instreamAd);

        } else {
            logoAnimation.setVisibility(View.VISIBLE);
            playbackController.advanceAllowed = false;
            playQueueItem(director.getVideos().get(1), 1);
        }
    }


    /**
     * On a fresh start, director comes from loadChannelContent. After recreation, the saved
     * playlist replaces it. Either way its first item decides between video mode and game mode.
     */
    public void restoreState(Bundle savedInstanceState) {
        // playbackController and gameController are created here, so no method that uses them may run
        // earlier in onCreate.
        gameController = new GameController(this);
        playbackController = new VideoPlayerController(pauseButton);
        playbackController.attachActivity(this);

        if (savedInstanceState != null) {
            director = (VideoPlaylist) savedInstanceState.getSerializable("DIRECTOR");
        }

        //if is a video (and not a game)
        if (director.getFirstVideo().getType().equals("video")) {

            // While casting, the screen is put into the cast layout without starting local
            // playback, and games are removed from the queue.
            if(isCasting){
                findViewById(R.id.castBg).setVisibility(View.VISIBLE);
                director.removeGames();
                contentList.setAdapter(new ContentAdapter(this, director.getVideos()));
                gameOverlay.setVisibility(View.GONE);
                gameController.clearGame();
                moreButton.setVisibility(View.GONE);
                primaryControls.setVisibility(View.GONE);
                expandedControls.setVisibility(View.GONE);
                tintMoreButton(true);
            }else{
                findViewById(R.id.castBg).setVisibility(View.GONE);
                resetToVideoMode();
            }

            setModeOverlay("video");

            // Collapses the expanded look so a restored screen starts with the panel closed.
            if (logoAnimation.isSelected()) {
                logoAnimation.setSpeed(-1);
                logoAnimation.playAnimation();
                logoAnimation.setSelected(false);
                moreButton.setSpeed(-1);
                moreButton.playAnimation();
                moreButton.setSelected(false);
            }
        } else {  //if is a GAME
            setModeOverlay("game");
            // Game mode loads the game by the item's name.
            showGameMode(director.getFirstVideo().getName());
        }
    }

    @SuppressLint("RestrictedApi")
    public void setModeOverlay(String mode) {
        LottieAnimationView alfaLogoAnimation = findViewById(R.id.logo);
        // The key paths must match layer names inside the logo's animation file; if a name there
        // changes, these callbacks stop applying.
        com.airbnb.lottie.model.KeyPath keyPath = new com.airbnb.lottie.model.KeyPath("bTV", "Group 3", "Fill 1");
        com.airbnb.lottie.model.KeyPath keyPath1 = new com.airbnb.lottie.model.KeyPath("bTV", "Group 4", "Fill 1");
        com.airbnb.lottie.model.KeyPath keyPath2 = new com.airbnb.lottie.model.KeyPath("bTV", "Group 5", "Fill 1");

        com.airbnb.lottie.value.LottieValueCallback<Integer> whiteTint = new com.airbnb.lottie.value.LottieValueCallback<Integer>() {
            @Override
            public Integer getValue(com.airbnb.lottie.value.LottieFrameInfo<Integer> frameInfo) {
                return getResources().getColor(R.color.white);
            }
        };

        com.airbnb.lottie.value.LottieValueCallback<Integer> platinumTint = new com.airbnb.lottie.value.LottieValueCallback<Integer>() {
            @Override
            public Integer getValue(com.airbnb.lottie.value.LottieFrameInfo<Integer> frameInfo) {
                return getResources().getColor(R.color.platinum);
            }
        };

        switch (mode) {
            case "video":
                alfaLogoAnimation.animate().alpha(0.5f);
                alfaLogoAnimation.addValueCallback(keyPath, LottieProperty.COLOR, whiteTint);
                alfaLogoAnimation.addValueCallback(keyPath1, LottieProperty.COLOR, whiteTint);
                alfaLogoAnimation.addValueCallback(keyPath2, LottieProperty.COLOR, whiteTint);
                break;
            case "game":
                alfaLogoAnimation.animate().alpha(1);
                alfaLogoAnimation.addValueCallback(keyPath, LottieProperty.COLOR, platinumTint);
                alfaLogoAnimation.addValueCallback(keyPath1, LottieProperty.COLOR, platinumTint);
                alfaLogoAnimation.addValueCallback(keyPath2, LottieProperty.COLOR, platinumTint);
                break;
            case "menu":
                alfaLogoAnimation.animate().alpha(1);
                alfaLogoAnimation.addValueCallback(keyPath, LottieProperty.COLOR, whiteTint);
                alfaLogoAnimation.addValueCallback(keyPath1, LottieProperty.COLOR, whiteTint);
                alfaLogoAnimation.addValueCallback(keyPath2, LottieProperty.COLOR, whiteTint);
                break;
        }
    }


    /**
     * The player is left in its loading state behind the game overlay, and the more button
     * switches to the game colors: black circle and white plus.
     */
    public void showGameMode(String game) {
        findViewById(R.id.castBg).setVisibility(View.GONE);
        playbackController.showLoading();
        tintMoreButton(false);
        gameOverlay.setVisibility(View.VISIBLE);
        primaryControls.setVisibility(View.GONE);
        expandedControls.setVisibility(View.GONE);
        gameController.loadGame(game);
        setModeOverlay("game");
    }

    /**
     * Keeps the pause button's selected state in step with real playback, since onClickPlay reads
     * it to choose pause or play. The icon animates forward for playing and in reverse for paused.
     * Exceptions are printed and ignored.
     */
    public void setPlayingState(boolean isNowPlaying) {
        try {
            pauseButton.setSelected(isNowPlaying);
            if (isNowPlaying) {
                pauseButton.setSpeed(1);
                pauseButton.playAnimation();
                pauseButton.setSelected(true);
            } else {
                pauseButton.setSpeed(-1);
                pauseButton.playAnimation();
                pauseButton.setSelected(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @SuppressLint("RestrictedApi")
    public void tintMoreButton(boolean isVideo) {
        if (isVideo) {
            com.airbnb.lottie.model.KeyPath keyPath = new com.airbnb.lottie.model.KeyPath("button", "circle", "Fill 1");
            moreButton.addValueCallback(keyPath, LottieProperty.COLOR, new com.airbnb.lottie.value.LottieValueCallback<Integer>() {
                @Override
                public Integer getValue(com.airbnb.lottie.value.LottieFrameInfo<Integer> frameInfo) {
                    return Color.WHITE;
                }
            });
            keyPath = new com.airbnb.lottie.model.KeyPath("button", "plus", "Fill 1");
            moreButton.addValueCallback(keyPath, LottieProperty.COLOR, new com.airbnb.lottie.value.LottieValueCallback<Integer>() {
                @Override
                public Integer getValue(com.airbnb.lottie.value.LottieFrameInfo<Integer> frameInfo) {
                    return Color.BLACK;
                }
            });
        } else {
            com.airbnb.lottie.model.KeyPath keyPath = new com.airbnb.lottie.model.KeyPath("button", "circle", "Fill 1");
            moreButton.addValueCallback(keyPath, LottieProperty.COLOR, new com.airbnb.lottie.value.LottieValueCallback<Integer>() {
                @Override
                public Integer getValue(com.airbnb.lottie.value.LottieFrameInfo<Integer> frameInfo) {
                    return Color.BLACK;
                }
            });
            keyPath = new com.airbnb.lottie.model.KeyPath("button", "plus", "Fill 1");
            moreButton.addValueCallback(keyPath, LottieProperty.COLOR, new com.airbnb.lottie.value.LottieValueCallback<Integer>() {
                @Override
                public Integer getValue(com.airbnb.lottie.value.LottieFrameInfo<Integer> frameInfo) {
                    return Color.WHITE;
                }
            });
        }
    }



    public void switchChannelById(String channelId) {
        Channel c = null;
        // The channel is searched in ChannelList's full list, not only the channels shown in the
        // strip.
        for (Channel channel : ChannelList.getInstance().getChannels()) {
            // Channel ids are matched case-insensitively, and with duplicate ids the last match
            // wins. No match, or a null id, leaves everything unchanged.
            if (channel.getId().equalsIgnoreCase(channelId)) {
                c = channel;
            }
        }
        if (c != null) {
            // The channel is selected and the strip rebuilt before loadChannelContent, which
            // replaces director.
            ChannelList.getInstance().selectChannel(c);
            int imageId = getResources().getIdentifier("ch_" + ChannelList.getInstance().getCurrentChannel().getSlug(), "drawable", ZUApplication.getAppContext().getPackageName());
            channelThumb.setImageResource(imageId);
            channelList.setAdapter(new ChannelAdapter(MainActivity.this, ChannelList.getInstance().getOtherChannels()));
            loadChannelContent(c);

            // As in switchToChannel, the channel's first item decides between game mode and video
            // mode; loadChannelContent has already shown a game's thumbnail.
            if (director.getFirstVideo().getType().equals("game")) {
                showGameMode(director.getFirstVideo().getName());
            } else {
                String imgUrl = String.format("https://thumbs.example/thumbs/%s/thumb.png", director.getFirstVideo().getAsset(), director.getFirstVideo().getId());
                Picasso.with(this).load(imgUrl).into(contentThumb);


                contentList.setAdapter(new ContentAdapter(this, director.getVideos()));
                resetToVideoMode();
            }
        }
    }

    /**
     * Fills the overlay with the channel's name and its drawable named "ch_transition_" plus the
     * slug, then plays the transition. The name block fades in 1 s after the animation starts and
     * fades out 1 s after the fade-in ends. Clearing the listener on the fade-out stops it from
     * starting another fade-in.
     */
    public void showChannelTransition(Channel channel) {
        channelChangeView.setVisibility(View.VISIBLE);
        channelNameView.setText(channel.getName());

        int imageId = getResources().getIdentifier("ch_transition_" + channel.getSlug(), "drawable", ZUApplication.getAppContext().getPackageName());
        channelImageView.setImageResource(imageId);

        final View dataLayout = findViewById(R.id.channelDataLayout);
        channelTransitionAnimation.setVisibility(View.VISIBLE);
        channelTransitionAnimation.setSpeed(1);
        channelTransitionAnimation.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                dataLayout.animate().alpha(1).setStartDelay(1000).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        dataLayout.animate().alpha(0).setStartDelay(1000).setListener(null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Both views are hidden at the end of the animation; the fades on dataLayout run
                // on their own timing.
                channelTransitionAnimation.setVisibility(View.GONE);
                channelChangeView.setVisibility(View.GONE);
                // Each transition adds a new listener, so this one goes once it has run.
                channelTransitionAnimation.removeAnimatorListener(this);

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        channelTransitionAnimation.playAnimation();
    }

    /**
     * Fade variant of {@link #replaceFragmentSlide} that adds the fragment
     * instead of replacing the current one.
     */
    public void replaceFragmentFade(Fragment newFragment, String tag, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out, R.animator.fade_in, R.animator.fade_out);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.frag_container, newFragment, tag);
        transaction.commitAllowingStateLoss();
    }


    /**
     * Switches channel after a transition. The games channel uses the TV transition with a 400 ms
     * delay; every other channel uses the channel transition with a 1200 ms delay. After the
     * delay, the channel is selected, the strip and playlist are rebuilt and the first item
     * starts. A game opens game mode; a video starts muted, then goes to cast mode or local
     * playback.
     */
    public void switchToChannel(final Channel c) {
        SoundManager.getInstance().resetPlaylist();
        // The delay gives the transition time to cover the screen before the content underneath
        // changes.
        long delay = 400;

        if (c.getSlug().equals("babidiboogames")) {
            playTvTransition();
        } else {
            delay = 1200;
            Channel correctChannel = null;
            // For babidibootv, the transition shows the first other channel holding a video whose
            // id equals that of the first entry in ChannelList's videos, or babidibootv itself
            // when no other channel holds it.
            if (c.getSlug().equals("babidibootv")) {
                for (Channel topicChannel : ChannelList.getInstance().getChannels()) {
                    outerloop:
                    for (Video channelVideo : topicChannel.getVideos()) {
                        if (ChannelList.getInstance().videos.get(0).getId().equals(channelVideo.getId())) {
                            if (!topicChannel.getSlug().equals("babidibootv")) {
                                correctChannel = topicChannel;
                                break outerloop;
                            }
                        }
                    }
                    if (correctChannel != null) {
                        break;
                    }
                }
            } else {
                correctChannel = c;
            }
            showChannelTransition(correctChannel != null ? correctChannel : c);
        }
        // The Handler is created on the calling thread, which is the main thread for UI callers,
        // so the runnable can touch views.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                ChannelList.getInstance().selectChannel(c);

                int imageId = getResources().getIdentifier("ch_" + ChannelList.getInstance().getCurrentChannel().getSlug(), "drawable", ZUApplication.getAppContext().getPackageName());
                channelThumb.setImageResource(imageId);
                channelList.setAdapter(new ChannelAdapter(MainActivity.this, ChannelList.getInstance().getOtherChannels()));
                loadChannelContent(c);

                // Rotates on the item already at index 0 with position 0, before its type is
                // checked.
                director.rotateVideos(director.getVideos().get(0), 0);

                if (director.getVideos().get(0).getType().equals("game")) {
                    showGameMode(director.getVideos().get(0).getName());
                    setModeOverlay("game");
                } else {
                    setModeOverlay("video");
                    // The video is muted and started before resetToVideoMode or enterCastMode.
                    playbackController.setMuted(true);
                    playbackController.play();
                    if (isCasting) {
                        enterCastMode();
                    } else {
                        resetToVideoMode();
                    }
                }
            }
        }, delay);

        // GET A FULL RESET
        if (logoAnimation.isSelected()) {
            logoAnimation.setSpeed(-1);
            logoAnimation.playAnimation();
            logoAnimation.setSelected(false);
            moreButton.setSpeed(-1);
            moreButton.playAnimation();
            moreButton.setSelected(false);
        }
    }

    /**
     * Plays a queue item. The playlist is rotated synchronously, so getFirstVideo is the new item
     * from here on. On babidibootv, a video held by another channel shows that channel's
     * transition and waits 1200 ms; a video held by none gets no animation and 400 ms. Any other
     * channel, or a game, gets the TV transition and 400 ms. Then the item opens as a game or a
     * video.
     */
    public void playQueueItem(Video video, int position) {

        director.rotateVideos(video, position);

        long delay = 400;

        if (ChannelList.getInstance().getCurrentChannel().getSlug().equals("babidibootv") && !director.getFirstVideo().getType().equals("game")) {
            Channel correctChannel = null;
            // The first non-babidibootv channel holding a video with the new item's id wins; the
            // labelled break leaves the inner loop and the outer check stops the search.
            for (Channel topicChannel : ChannelList.getInstance().getChannels()) {
                outerloop:
                for (Video channelVideo : topicChannel.getVideos()) {
                    if (director.getFirstVideo().getId().equals(channelVideo.getId())) {
                        if (!topicChannel.getSlug().equals("babidibootv")) {
                            correctChannel = topicChannel;
                            break outerloop;
                        }
                    }
                }
                if (correctChannel != null) {
                    break;
                }
            }
            if (correctChannel != null) {
                showChannelTransition(correctChannel);
                delay = 1200;
            }
        }else{
            playTvTransition();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Games get their drawable thumbnail and game mode. Videos show the loading layout
                // and a remote thumbnail before cast or local playback starts.
                if (director.getFirstVideo().getType().equals("game")) {
                    int imageId = getResources().getIdentifier(director.getFirstVideo().getAsset(), "drawable", ZUApplication.getAppContext().getPackageName());
                    contentThumb.setImageResource(imageId);
                    showGameMode(director.getFirstVideo().getName());
                } else {
                    Log.v("vgc","VISIBLE");
                    findViewById(R.id.loadVideoLayout).setVisibility(View.VISIBLE);
                    String imgUrl = String.format("https://thumbs.example/thumbs/%s/thumb.png", director.getFirstVideo().getAsset(), director.getFirstVideo().getId());
                    Picasso.with(MainActivity.this).load(imgUrl).into(contentThumb);


                    if (isCasting) {
                        enterCastMode();
                    } else {
                        resetToVideoMode();
                    }
                }
                // The list is rebuilt after the mode change in both cases, so it shows the rotated
                // order.
                contentList.setAdapter(new ContentAdapter(MainActivity.this, director.getVideos()));
            }
        }, delay);

        // GET A FULL RESET
        if (logoAnimation.isSelected()) {
            logoAnimation.setSpeed(-1);
            logoAnimation.playAnimation();
            logoAnimation.setSelected(false);
            moreButton.setSpeed(-1);
            moreButton.playAnimation();
            moreButton.setSelected(false);
        }
    }

    @Override
    public void onConnectionChanged(boolean isOnline) {
            // Called by the application's connection listener, registered in onResume and cleared
            // in onPause, so only a resumed screen gets it.
            if(!isOnline){
                findViewById(R.id.offlineMessage).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.offlineMessage).setVisibility(View.GONE);
            }
    }

    /**
     * Replaces the playlist's videos, rotates using the new list's second item and the raw
     * position, then refreshes the thumbnail and content list.
     */
    public void setQueue(ArrayList<Video> videos, int position) {

        director.setVideos(videos);

        // Wraps the position into the list's range; only used for logging
        int indexQueuePos = position;
        // Subtracts the list size until the value fits. With 5 videos and position 12: 12 to 7,
        // then 7 to 2.
        while (indexQueuePos >= videos.size()){
            indexQueuePos = (indexQueuePos - videos.size());
        }
       Log.i("AUXindexQueuePos: ", position + "  " + indexQueuePos);
        director.rotateVideos(director.getVideos().get(1), position);
        String imgUrl = String.format("https://thumbs.example/thumbs/%s/thumb.png", director.getFirstVideo().getAsset(), director.getFirstVideo().getId());
        Picasso.with(this).load(imgUrl).into(contentThumb);
        contentList.setAdapter(new ContentAdapter(this, director.getVideos()));

    }


}
