/*
 * Runs a TV-style playback screen that plays a channel's playlist, offers channel and content
 * pickers, and overlays remote-friendly controls. On creation it builds a VideoPlaylist, kept in
 * director, for the current channel of the ChannelList singleton and plays its first entry through
 * a VideoPlayerController; two horizontal RecyclerViews list the other channels and the playlist
 * entries. The static controlsMode field moves between playback, menu and expanded states, and
 * back presses, media keys and the 3-second hide timer act on it. Channel and content changes play
 * a Lottie transition first, then rebuild director and restart playback after 400 or 1200 ms. Deep
 * links, billing, connectivity and saved state are tied into the lifecycle callbacks.
 */
package br.com.belvizo.babidiboo.tv;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.ZUApplication;
import br.com.belvizo.babidiboo.activities.BaseActivity;
import br.com.belvizo.babidiboo.adapters.ChannelAdapter;
import br.com.belvizo.babidiboo.adapters.ContentAdapter;
import br.com.belvizo.babidiboo.fragments.AdBreakFragment;
import br.com.belvizo.babidiboo.fragments.OptionsContainerFragment;
import br.com.belvizo.babidiboo.fragments.ShopFragment;
import br.com.belvizo.babidiboo.model.Channel;
import br.com.belvizo.babidiboo.model.ChannelList;
import br.com.belvizo.babidiboo.model.Video;
import br.com.belvizo.babidiboo.model.VideoPlaylist;
import br.com.belvizo.babidiboo.session.SubscriptionManager;
import br.com.belvizo.babidiboo.support.SoundManager;
import br.com.belvizo.babidiboo.support.VideoPlayerController;
import br.com.belvizo.babidiboo.support.ZUFirebaseInstance;
import br.com.belvizo.babidiboo.support.notification.AlarmReceiver;
import br.com.belvizo.babidiboo.support.purchase.BillingManager;
import br.com.belvizo.babidiboo.support.ui.ConnectionHelper;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.LottieValueCallback;

import com.squareup.picasso.Picasso;

import java.util.Calendar;

/**
 * Implements ConnectionListener so onConnectionChanged can toggle the offline banner; the activity
 * registers itself with the application in onResume and clears that registration in onPause.
 */
public class TV2Activity extends BaseActivity implements ConnectionHelper.ConnectionListener {
    /**
     * Static, so it is shared by every instance of the screen. ACTION_DOWN on the lock button sets
     * it, and only the 1.5 s hold timer's onFinish clears it. onClickPlayer reads it to decide
     * whether the more-content button is shown.
     */
    public static boolean isTouchHeld = false;
    /**
     * Holds one of the MODE_ constants below, or 0 before any mode is set. onBackPressed and
     * onKeyDown branch on it, and showMenu, onClickMoreContent, hideVideoControls and the delayed
     * steps of playContent and switchChannel write it.
     */
    public static int controlsMode = 0;
    public static final int MODE_PLAYBACK = 1;
    public static final int MODE_MENU = 2;
    public static final int MODE_EXPANDED = 3;
    LottieAnimationView logoView;
    public VideoPlayerController playbackController;
    public View primaryControls;
    public View expandedControls;
    /**
     * Rebuilt by loadChannel and replaced by the saved copy on restore. The code treats
     * getFirstVideo() as the item now showing and getVideos().get(1) as the item to advance to.
     */
    public VideoPlaylist director;
    /**
     * Created in onCreate as a single 3-second countdown. restartHideTimer cancels it and starts
     * it again, so each press or focus change gives the controls another full 3 s before onFinish
     * hides them.
     */
    public CountDownTimer hideControlsTimer;
    public LottieAnimationView moreContentView;
    LottieAnimationView lockButton;
    LottieAnimationView pauseButton;
    LottieAnimationView nextButton;
    TextView lockText;
    RecyclerView channelList;
    ImageView currentChannelImage;
    RecyclerView contentList;
    ImageView currentContentImage;
    /**
     * Bound in onCreate and unbound in onDestroy; its receiver is registered in onResume and
     * unregistered in onPause, so both pairs follow the activity lifecycle.
     */
    BillingManager billingManager = BillingManager.getInstance();
    LottieAnimationView confettiView;
    LottieAnimationView tvTransitionView;
    View channelChangeView;
    LottieAnimationView channelTransitionView;
    TextView channelNameText;
    ImageView channelImageView;

    /**
     * Handle any sent intents. Any incoming notifications should appear here.
     *
     * @param intent Intent instance
     */
    private void handleIntent(Intent intent) {
        // Called from onCreate with the launch intent and from onNewIntent for later deep links.
        Log.i("Intent", intent.toString());
        // A deep link needs both an action and a data URI. A plain launch intent without data
        // falls through and changes nothing.
        if (intent.getAction() != null && intent.getData() != null) {
            Uri deepLinkUri = intent.getData();
            // The last path segment is read as <channel>_<video>. "abc_12" gives channel "abc" and
            // video "12". A segment without "_" gives no video, so the channel starts at its first
            // one, and a link without a path names no channel.
            String[] ids = (deepLinkUri.getLastPathSegment() == null ? "" : deepLinkUri.getLastPathSegment()).split("_", -1);
            String channelId = ids[0];
            String videoId = ids.length > 1 ? ids[1] : "";
            // Subscribers go straight to the linked channel and video. Everyone else gets a paused
            // player and the shop, and the parsed ids are dropped. The arguments tell the shop
            // that no game is running and that the video should resume afterwards.
            if (SubscriptionManager.getInstance().hasActiveSubscription()) {
                playChannelAndContent(channelId, videoId);
            } else {
                ShopFragment shopFragment = new ShopFragment();
                Bundle args = new Bundle();
                args.putBoolean("isGamePlaying", false);
                args.putBoolean("shouldResumeVideo", true);
                playbackController.pause();
                shopFragment.setArguments(args);
                // Goes on the back stack under the tag "shop", so a back press pops it through the
                // fragment branch of onBackPressed.
                showFragment(shopFragment, "shop", true);
            }
        }
    }

    /**
     * Start a channel and the selected content through a deep link
     *
     * @param channelId The channel's ID
     * @param videoId   The Video's ID
     */
    public void playChannelAndContent(String channelId, String videoId) {
        // Channel ids are matched ignoring case. The loop does not break, so if several channels
        // match, the last one wins. An id that matches nothing leaves the screen as it was.
        Channel navigationChannel = null;
        for (Channel channel : ChannelList.getInstance().getChannelsCopy()) {
            if (channel.getId().equalsIgnoreCase(channelId)) {
                navigationChannel = channel;
            }
        }
        if (navigationChannel != null) {
            ChannelList.getInstance().selectChannel(navigationChannel);
            // Finds the channel badge drawable by name, "ch_" plus the slug, so slug "music" looks
            // up "ch_music". The current channel then leaves the channel list, which is rebuilt
            // from getOtherChannels().
            int id = getResources().getIdentifier("ch_" + ChannelList.getInstance().getCurrentChannel().getSlug(), "drawable", ZUApplication.getAppContext().getPackageName());
            currentChannelImage.setImageResource(id);
            channelList.setAdapter(new ChannelAdapter(TV2Activity.this, ChannelList.getInstance().getOtherChannels()));
            // loadChannel replaces director, so the video search below has to run after it to
            // search the new channel's playlist.
            loadChannel(navigationChannel);
            // Stays 0 when no video id matches, including an empty id from a link without "_", so
            // playback starts at the first entry. When several entries match, the last one's index
            // is used.
            int selectedVideoPosition = 0;
            for (Video video : director.getVideos()) {
                if (video.getId().equalsIgnoreCase(videoId)) {
                    selectedVideoPosition = director.getVideos().indexOf(video);
                }
            }
            director.rotateVideos(null, selectedVideoPosition);
            // Builds the remote thumbnail address from the asset of the entry now at the front of
            // the playlist and loads it into the current-content image with Picasso.
            String imgUrl = String.format("https://thumbs.cdn.example/thumbs/%s/thumb.png", director.getFirstVideo().getAsset(), director.getFirstVideo().getId());
            Picasso.with(TV2Activity.this).load(imgUrl).into(currentContentImage);
            contentList.setAdapter(new ContentAdapter(TV2Activity.this, director.getVideos()));

            startPlayback();
        }
    }

    /**
     * Set the More Content button colors
     *
     * @param isWhite If is to set the theme as White or Black
     */
    @SuppressLint("RestrictedApi")
    public void setButtonTheme(boolean isWhite) {
        // true gives a white circle with a black plus, and false gives the reverse. Each callback
        // returns a fixed colour for the named layer's "Fill 1" on every frame. startPlayback is
        // the only caller here and always passes true.
        if (isWhite) {
            KeyPath circle = new KeyPath("button", "circle", "Fill 1");
            moreContentView.addValueCallback(circle, LottieProperty.COLOR, new LottieValueCallback<Integer>() {
                @Override
                public Integer getValue(LottieFrameInfo<Integer> frameInfo) {
                    return Color.WHITE;
                }
            });
            KeyPath plus = new KeyPath("button", "plus", "Fill 1");
            moreContentView.addValueCallback(plus, LottieProperty.COLOR, new LottieValueCallback<Integer>() {
                @Override
                public Integer getValue(LottieFrameInfo<Integer> frameInfo) {
                    return Color.BLACK;
                }
            });
        } else {
            KeyPath circle = new KeyPath("button", "circle", "Fill 1");
            moreContentView.addValueCallback(circle, LottieProperty.COLOR, new LottieValueCallback<Integer>() {
                @Override
                public Integer getValue(LottieFrameInfo<Integer> frameInfo) {
                    return Color.BLACK;
                }
            });
            KeyPath plus = new KeyPath("button", "plus", "Fill 1");
            moreContentView.addValueCallback(plus, LottieProperty.COLOR, new LottieValueCallback<Integer>() {
                @Override
                public Integer getValue(LottieFrameInfo<Integer> frameInfo) {
                    return Color.WHITE;
                }
            });
        }
    }

    /**
     * Hide the currently shown tutorial
     */
    public void hideTutorial() {
        // Does nothing when no fragment is tagged "tutorial". The removal is not added to the back
        // stack, so back cannot bring it back.
        if (getSupportFragmentManager().findFragmentByTag("tutorial") != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(getSupportFragmentManager().findFragmentByTag("tutorial"));
            transaction.commit();
        }
    }

    public void restartHideTimer() {
        // Cancelling before starting makes the countdown begin again from the full 3000 ms.
        hideControlsTimer.cancel();
        hideControlsTimer.start();
    }

    public void hideVideoControls() {
        // The timer is cancelled first so onFinish cannot run the same hide steps a second time.
        hideControlsTimer.cancel();
        // While the expanded selector is showing, nothing is hidden and controlsMode stays as it
        // is. Otherwise the steps match the timer's onFinish: focus moves to the player's click
        // catcher so D-pad input reaches the player. For games the more-content button and the
        // logo theme stay unchanged.
        if (expandedControls.getVisibility() == View.GONE) {
            primaryControls.setVisibility(View.GONE);
            findViewById(R.id.catchPlayerClick).requestFocus();
            if (director.getFirstVideo().getType().equals("video")) {
                moreContentView.setVisibility(View.GONE);
                updateLogoTheme("video");
            }
            controlsMode = MODE_PLAYBACK;
        }
    }

    /**
     * Create the Listener which restarts the hide timer when a control gains focus
     *
     * @return The created listener
     */
    public View.OnFocusChangeListener createFocusListener() {
        // hasFocus is ignored, so both gaining and losing focus restart the timer. Moving between
        // two watched controls restarts it twice.
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                restartHideTimer();
            }
        };
    }

    /**
     * Skips to the next content
     */
    public void skipToNextContent() {
        // With advanceAllowed false, the ad-break check in onClickNext fails until onClickNext
        // sets the flag back to true. The playlist needs at least two entries, because the second
        // one is played.
        playbackController.advanceAllowed = false;
        playContent(director.getVideos().get(1), 1);
    }

    public void playTransitionAnimation() {
        // Shows the full-screen TV transition and plays it forward. The listener below hides the
        // view again when the animation ends.
        tvTransitionView.setVisibility(View.VISIBLE);
        tvTransitionView.setSpeed(1f);
        tvTransitionView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                tvTransitionView.setVisibility(View.GONE);
                // Each transition adds a new listener, so this one goes once it has run.
                tvTransitionView.removeAnimatorListener(this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        tvTransitionView.playAnimation();
    }

    /**
     * Setup the Channel List
     */
    public void setupChannelList() {
        // The list shows only the channels other than the current one. The current channel appears
        // separately as a drawable named "ch_" plus its slug.
        LinearLayoutManager channelLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        channelList.setLayoutManager(channelLayoutManager);
        channelList.setAdapter(new ChannelAdapter(TV2Activity.this, ChannelList.getInstance().getOtherChannels()));
        int id = getResources().getIdentifier("ch_" + ChannelList.getInstance().getCurrentChannel().getSlug(), "drawable", ZUApplication.getAppContext().getPackageName());
        currentChannelImage.setImageResource(id);
    }

    /**
     * Set the touch listener on the lock button
     */
    public void setupTouchListener() {
        // Only the lock button gets the press-and-hold listener that locks and unlocks the
        // controls.
        lockButton.setOnTouchListener(createPlayerTouchListener());
    }

    public void showMenu() {
        // Focus goes to the pause button so the D-pad starts on the play control. The hide timer
        // is restarted, so the menu closes after 3 s unless a watched control changes focus or is
        // pressed.
        controlsMode = MODE_MENU;
        primaryControls.setVisibility(View.VISIBLE);
        pauseButton.requestFocus();
        restartHideTimer();
        updateLogoTheme("menu");
    }

    /**
     * Control the back button to go back to the previous Activity if no Fragments are open
     */
    @Override
    public void onBackPressed() {
        // Open fragments take priority: while anything is on the back stack, back pops it instead
        // of acting on the controls.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
            // 0, the starting value, leaves the activity like playback does.
            switch (controlsMode) {
                case MODE_PLAYBACK:
                    super.onBackPressed();
                    break;
                case MODE_MENU:
                    hideVideoControls();
                    break;
                // The selector is expanded, so moreContentView is selected and onClickMoreContent
                // collapses it back to the menu.
                case MODE_EXPANDED:
                    onClickMoreContent(null);
                    break;
                default:
                    super.onBackPressed();
                    break;
            }
        } else {
            // Pops both the framework and the support fragment manager, then puts focus on the
            // channel list so the remote has a target.
            getFragmentManager().popBackStack();
            getSupportFragmentManager().popBackStack();
            channelList.requestFocus();
        }
    }

    public void onClickClose(View view) {
        // Pops both managers like a back press, but leaves focus where it is.
        getSupportFragmentManager().popBackStack();
        getFragmentManager().popBackStack();
    }

    public void onClickConfig(View view) {
        ((LottieAnimationView) view).playAnimation();
        // For a game, the options screen is told a game is running and the player is left alone.
        // For a video, the screen records whether playback was running so it can resume
        // afterwards, and then pauses.
        Fragment optionsContainerFragment = new OptionsContainerFragment();
        Bundle args = new Bundle();
        if (director.getFirstVideo().getType().equals("game")) {
            args.putBoolean("isGamePlaying", true);
        } else {
            args.putBoolean("shouldResumeVideo", playbackController.isPlaying());
            playbackController.pause();
        }
        // Pass in any relevant arguments, and then show the Fragment
        optionsContainerFragment.setArguments(args);
        showFragment(optionsContainerFragment, "options", true);
    }

    /**
     * Expands or shrinks the channel/Video selector
     *
     * @param view The clicked view (may be null)
     */
    public void onClickMoreContent(View view) {
        // If the View's items are expanded
        if (moreContentView.isSelected()) {
            // Play the retract animation
            moreContentView.setSpeed(-1f);
            moreContentView.playAnimation();
            moreContentView.setSelected(false);

            // For games, collapsing does not open the menu; only the selector closes.
            if (!director.getFirstVideo().getType().equals("game")) {
                // The visibility changes are posted, so they run on a later pass of the UI thread,
                // after the reverse animation has started.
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
            // logoView's selected state mirrors moreContentView's. onClickNext, switchChannel,
            // playContent and onCreate check logoView.isSelected() to reverse both animations
            // together.
            logoView.setSpeed(-1f);
            logoView.playAnimation();
            logoView.setSelected(false);
            // The mode becomes MODE_MENU even for a game, where no menu is shown, so the next back
            // press runs hideVideoControls.
            controlsMode = MODE_MENU;
            pauseButton.requestFocus();
            restartHideTimer();

        }
        // Otherwise
        else {
            // Play the expand animation
            moreContentView.setSpeed(1f);
            moreContentView.playAnimation();
            moreContentView.setSelected(true);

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
            logoView.setSpeed(1f);
            logoView.playAnimation();
            logoView.setSelected(true);
            controlsMode = MODE_EXPANDED;
            // The channel picker takes focus so the D-pad lands in the expanded selector first.
            channelList.requestFocus();
        }
    }

    public void onClickNext(View nextButton) {
        // A null argument comes from the MEDIA_NEXT key and skips the button animation, so it
        // decides at once. With a button, the choice between an ad break and the next item waits
        // for that button's animation to end.
        if (nextButton != null) {
            final LottieAnimationView view = (LottieAnimationView) nextButton;
            view.playAnimation();
            view.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // An ad break needs all five: no subscription, a nonzero advance count, a
                    // count that is a multiple of displayMode, advanceAllowed, and a current item
                    // that is not a game. The code below increments the count before the animation
                    // ends. So with displayMode 3 and a count of 2, a tap raises the count to 3
                    // and the ad shows.
                    if (!SubscriptionManager.getInstance().hasActiveSubscription() && playbackController.lastDisplayMode != 0 && playbackController.lastDisplayMode % playbackController.displayMode == 0 && playbackController.advanceAllowed && !director.getFirstVideo().getType().equals("game")) {
                        showAdBreak();
                    } else {
                        playContent(director.getVideos().get(1), 1);
                    }
                    // Removes this one-time listener, and any other listener on the button, so the
                    // next tap does not add a second decision.
                    view.removeAllAnimatorListeners();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            // Here the check sees the count before the increment below. With displayMode 3 and a
            // count of 3, the key shows an ad and the count becomes 4. With a count of 2, the next
            // item plays and the count becomes 3.
            if (!SubscriptionManager.getInstance().hasActiveSubscription() && playbackController.lastDisplayMode != 0 && playbackController.lastDisplayMode % playbackController.displayMode == 0 && playbackController.advanceAllowed && !director.getFirstVideo().getType().equals("game"))
                showAdBreak();
            else {
                playContent(director.getVideos().get(1), 1);
            }
        }
        // The count goes up only for videos. On the key path, playContent has already rotated the
        // list, so the type checked is that of the new front entry.
        if (director.getFirstVideo().getType().equals("video")) {
            playbackController.lastDisplayMode++;
        }
        playbackController.advanceAllowed = true;
        // If the selector was expanded, both animations are reversed. expandedControls visibility
        // and controlsMode are left for the delayed step of playContent to reset.
        if (logoView.isSelected()) {
            logoView.setSpeed(-1f);
            logoView.playAnimation();
            logoView.setSelected(false);
            moreContentView.setSpeed(-1f);
            moreContentView.playAnimation();
            moreContentView.setSelected(false);
        }
        hideTutorial();
    }

    public void onClickPlay(View pauseAnimation) {
        // A selected pause button means playback is running, so pressing it pauses and reverses
        // the animation; otherwise it plays. The argument is ignored, and the key handlers pass
        // null.
        if (pauseButton.isSelected()) {
            pauseButton.setSpeed(-1f);
            pauseButton.playAnimation();
            pauseButton.setSelected(false);
            playbackController.pause();
        } else {
            pauseButton.setSpeed(1f);
            pauseButton.playAnimation();
            pauseButton.setSelected(true);
            playbackController.play();
        }
        restartHideTimer();

    }

    /**
     * Handle touches on the VideoPlayer
     *
     * @param videoPlayer The VideoPlayer VideoView
     */
    public void onClickPlayer(View videoPlayer) {
        // Hiding here leaves controlsMode and the hide timer untouched. Showing calls showMenu,
        // which sets MODE_MENU.
        if (primaryControls.getVisibility() == View.VISIBLE) {
            primaryControls.setVisibility(View.GONE);
            moreContentView.setVisibility(View.GONE);
            updateLogoTheme("video");

        } else {
            showMenu();
            // While a press on the lock button is held, the more-content button stays hidden.
            if (!isTouchHeld) {
                moreContentView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Global flag on the application class marking the TV interface as active.
        ZUApplication.isTelevision = true;

        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();

        // Games are switched off in the preferences on every launch of this screen, and the change
        // is written synchronously with commit.
        preferencesEditor.putBoolean("useGames", false);
        preferencesEditor.commit();

        // set up the notification handler service
        if (checkPlayServices()) {
            // The Firebase service starts only when the "useFirebase" preference is true, and only
            // after the Play Services check passes.
            if (getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getBoolean("useFirebase", false)) {
                Intent notificationIntent = new Intent(this.getApplicationContext(), ZUFirebaseInstance.class);
                startService(notificationIntent);

                // The daily local alarm is scheduled only while the counter stored under
                // AlarmReceiver.pushLocalKey is below 5; a missing counter reads as 0.
                if (getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getInt(AlarmReceiver.pushLocalKey, 0) < 5) {
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    Calendar calendar = Calendar.getInstance();
                    // Only the hour is changed, so the current minute and second are kept. At
                    // 14:37:12 the first alarm is 18:37:12 today. From 18:00 on that time has
                    // come, so the first alarm is the next day's.
                    calendar.set(Calendar.HOUR_OF_DAY, 18);
                    if (calendar.getTimeInMillis() <= System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);

                    // Request code 0 and FLAG_UPDATE_CURRENT reuse the same PendingIntent on each
                    // launch. setRepeating then replaces the earlier alarm instead of adding a
                    // second one.
                    PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
                }
            }
        }

        // The layout must be inflated before any of the findViewById calls below.
        setContentView(R.layout.activity_tv2);

        billingManager.bind(this);

        logoView = findViewById(R.id.logo);
        primaryControls = findViewById(R.id.primary_controls);
        expandedControls = findViewById(R.id.expanded_controls);
        moreContentView = findViewById(R.id.moreContent);
        lockButton = findViewById(R.id.lock);
        pauseButton = findViewById(R.id.pause);
        nextButton = findViewById(R.id.next);
        // Add a focus listener which resets the Hide Controls Timer
        nextButton.setOnFocusChangeListener(createFocusListener());
        moreContentView.setOnFocusChangeListener(createFocusListener());
        pauseButton.setOnFocusChangeListener(createFocusListener());
        lockText = findViewById(R.id.lockText);

        // Set up the views needed to show the channel and play controls
        channelList = findViewById(R.id.channelList);
        currentChannelImage = findViewById(R.id.currentChannel);
        contentList = findViewById(R.id.contentList);
        currentContentImage = findViewById(R.id.currentContent);

        // Set the timer used to hide the controls
        hideControlsTimer = new CountDownTimer(3000, 3000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (expandedControls.getVisibility() == View.GONE) {
                    primaryControls.setVisibility(View.GONE);
                    findViewById(R.id.catchPlayerClick).requestFocus();
                    if (director.getFirstVideo().getType().equals("video")) {
                        moreContentView.setVisibility(View.GONE);
                        updateLogoTheme("video");
                    }
                    controlsMode = MODE_PLAYBACK;
                }
            }
        };

        confettiView = findViewById(R.id.gameConfetti);
        tvTransitionView = findViewById(R.id.tvTransition);
        channelChangeView = findViewById(R.id.channelChangeView);
        channelTransitionView = findViewById(R.id.tvChannelTransition);
        channelImageView = findViewById(R.id.channelImage);
        channelNameText = findViewById(R.id.channelName);

        // These calls need the views found above. loadChannel also builds the first director,
        // which the checks below depend on.
        setupTouchListener();
        setupChannelList();
        loadChannel(ChannelList.getInstance().getCurrentChannel());

        // The controller is given the pause button, and attachActivity links it back to this
        // screen.
        playbackController = new VideoPlayerController(pauseButton);
        playbackController.attachActivity(this);

        // After recreation, the saved playlist replaces the one loadChannel just built, so the
        // restored order decides what plays.
        if (savedInstanceState != null) {
            director = (VideoPlaylist) savedInstanceState.getSerializable("DIRECTOR");
        }

        // Videos start playing at once with the dimmed white logo, and any expanded animation is
        // reversed. Games get the platinum logo and no playback.
        if (director.getFirstVideo().getType().equals("video")) {
            startPlayback();
            updateLogoTheme("video");
            if (logoView.isSelected()) {
                logoView.setSpeed(-1f);
                logoView.playAnimation();
                logoView.setSelected(false);
                moreContentView.setSpeed(-1f);
                moreContentView.playAnimation();
                moreContentView.setSelected(false);
            }
        } else {
            updateLogoTheme("game");
        }

        // The deep link is handled last because playChannelAndContent and the shop branch use
        // director and playbackController, which exist only from here on.
        handleIntent(getIntent());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released after super.onDestroy, and the billing binding made in onCreate
        // is undone.
        playbackController.release();
        billingManager.unbind(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Media keys are handled only when no fragment is on the back stack. The key is always
        // passed on to super, so the result does not mark it as consumed here.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Play/pause while playing opens the menu first, unless the selector is
                    // expanded, so the controls appear together with the paused state.
                    if (controlsMode != MODE_EXPANDED && pauseButton.isSelected()) {
                        showMenu();
                        moreContentView.setVisibility(View.VISIBLE);
                    }
                    onClickPlay(null);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    // Play starts playback only when paused, so repeated presses do not toggle it
                    // off.
                    if (!pauseButton.isSelected())
                        onClickPlay(null);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    // Pause acts only while playing and then opens the menu, just as play/pause
                    // does.
                    if (pauseButton.isSelected()) {
                        onClickPlay(null);
                        if (controlsMode != MODE_EXPANDED) {
                            showMenu();
                            moreContentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    onClickNext(null);
                    break;

            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with resume() in onResume. The connection listener is cleared below so changes
        // while paused do not reach this screen.
        playbackController.pauseAndRemember();
        billingManager.unregisterReceiver(this);
        ((ZUApplication) ZUApplication.getAppContext()).setConnectionListener(null);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate has already restored director. The position is restored with a seek,
        // and playback is paused again unless it was running when the state was saved; a missing
        // flag reads as false.
        super.onRestoreInstanceState(savedInstanceState);
        playbackController.seekTo(savedInstanceState.getLong("VIDEO_POSITION"));
        if (!savedInstanceState.getBoolean("WAS_PLAYING", false)) {
            playbackController.pause();
        }

        // The content list and the thumbnail are rebuilt from the restored playlist. A game's
        // thumbnail is a drawable named by its asset, and a video's is loaded from the remote
        // address.
        LinearLayoutManager contentLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        contentList.setLayoutManager(contentLayoutManager);
        contentList.setAdapter(new ContentAdapter(TV2Activity.this, director.getVideos()));

        if (director.getFirstVideo().getType().equals("game")) {
            int imageId = getResources().getIdentifier(director.getFirstVideo().getAsset(), "drawable", ZUApplication.getAppContext().getPackageName());
            currentContentImage.setImageResource(imageId);
        } else {
            String imgUrl = String.format("https://thumbs.cdn.example/thumbs/%s/thumb.png", director.getFirstVideo().getAsset(), director.getFirstVideo().getId());
            Picasso.with(TV2Activity.this).load(imgUrl).into(currentContentImage);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the player paused by pauseAndRemember and re-registers the billing receiver and
        // the connection listener.
        playbackController.resume();
        billingManager.registerReceiver(this);

        ((ZUApplication) ZUApplication.getAppContext()).setConnectionListener(TV2Activity.this);

        // The banner is set here because connection changes during the pause were not delivered.
        if (!ConnectionHelper.isConnected(TV2Activity.this)) {
            findViewById(R.id.offlineMessage).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.offlineMessage).setVisibility(View.GONE);
        }

        // Focus returns to the player's click catcher, so the controls start hidden from the
        // remote's point of view.
        findViewById(R.id.catchPlayerClick).requestFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves four keys. onCreate reads "DIRECTOR", and onRestoreInstanceState reads the
        // position and "WAS_PLAYING".
        outState.putLong("VIDEO_POSITION", playbackController.getPosition());
        outState.putSerializable("DIRECTOR", director);
        outState.putSerializable("CHANNEL_MANAGER", ChannelList.getInstance());
        outState.putBoolean("WAS_PLAYING", playbackController.isPlaying());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Immersive mode is applied on start and again in onWindowFocusChanged whenever the window
        // regains focus.
        enableImmersiveMode(getWindow().getDecorView());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only focus gains act: immersive mode is applied again and the offline banner is
        // refreshed.
        if (hasFocus) {
            enableImmersiveMode(getWindow().getDecorView());
            if (!ConnectionHelper.isConnected(TV2Activity.this)) {
                findViewById(R.id.offlineMessage).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.offlineMessage).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the Ad Break Fragment, pausing the currently playing video
     */
    public void showAdBreak() {
        // The TV transition starts at once. The 400 ms delay lets it cover the screen before the
        // player and every control are hidden.
        playTransitionAnimation();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                playbackController.pause();
                playbackController.playerView.setVisibility(View.GONE);
                primaryControls.setVisibility(View.GONE);
                expandedControls.setVisibility(View.GONE);
                moreContentView.setVisibility(View.GONE);
                primaryControls.setVisibility(View.GONE);
                expandedControls.setVisibility(View.GONE);
                AdBreakFragment adBreakFragment = new AdBreakFragment();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Replaces whatever is in the ad container under the tag "adBreak". It is not on
                // the back stack, so back presses still follow controlsMode.
                transaction.replace(R.id.adBreakContainer, adBreakFragment, "adBreak");
                transaction.show(adBreakFragment);
                transaction.commit();
            }
        }, 400);

    }

    /**
     * Support method to start playback on references
     */
    public void startPlayback() {
        // Loads and announces the front playlist entry, resets the sound playlist, hides all
        // controls and then plays. Callers must have set director first.
        playbackController.playVideo(director.getFirstVideo());
        playbackController.onVideoStarted(director.getFirstVideo());
        SoundManager.getInstance().resetPlaylist();
        moreContentView.setVisibility(View.GONE);
        primaryControls.setVisibility(View.GONE);
        expandedControls.setVisibility(View.GONE);
        playbackController.play();
        setButtonTheme(true);
    }

    /**
     * Create the touch listener which listens for the screen press, to lock the controls
     *
     * @return The created listener
     */
    public View.OnTouchListener createPlayerTouchListener() {

        return new View.OnTouchListener() {
            // Each listener keeps its own hold timer; ACTION_DOWN replaces it.
            CountDownTimer holdTimer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Releasing before 1.5 s: if unlocked, the controls lock, the button animates
                // forward and pause, more and next are hidden. If already locked, the lock hint
                // toggles. Only the hold timer's onFinish unlocks.
                if (event.getAction() == MotionEvent.ACTION_UP && isTouchHeld == true) {
                    holdTimer.cancel();
                    holdTimer = null;
                    restartHideTimer();
                    if (lockButton.isSelected() == false) {
                        lockButton.setSpeed(1f);
                        lockButton.playAnimation();
                        lockButton.setSelected(true);
                        pauseButton.setVisibility(View.GONE);
                        moreContentView.setVisibility(View.GONE);
                        nextButton.setVisibility(View.GONE);
                    } else {
                        if (lockText.getVisibility() == View.VISIBLE) {
                            lockText.setVisibility(View.GONE);
                        } else {
                            lockText.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // After an unlock has cleared the flag, a release only cancels the timer and
                // restarts the hide countdown.
                if (event.getAction() == MotionEvent.ACTION_UP && isTouchHeld == false) {
                    holdTimer.cancel();
                    restartHideTimer();
                }

                // Each press starts a 1.5 s countdown with 100 ms ticks. Holding until it ends
                // unlocks the controls, shows them, hides the hint and restarts the hide timer.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    isTouchHeld = true;
                    // Create timer that unlocks the controls after 1.5 seconds
                    holdTimer = new CountDownTimer(1500, 100) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            // When the timer is done, if the touch is still held
                            // unlock and show the controls
                            if (isTouchHeld) {
                                isTouchHeld = false;
                                lockButton.setSpeed(-1f);
                                lockButton.playAnimation();
                                lockButton.setSelected(false);
                                pauseButton.setVisibility(View.VISIBLE);
                                moreContentView.setVisibility(View.VISIBLE);
                                nextButton.setVisibility(View.VISIBLE);
                                lockText.setVisibility(View.GONE);
                                restartHideTimer();
                            }
                        }
                    }.start();
                }
                // Returning false leaves the event to the lock button's own touch handling.
                return false;
            }
        };
    }

    public void showChannelTransition(Channel nextChannel) {
        channelChangeView.setVisibility(View.VISIBLE);
        // Shows the target channel's name and a drawable named "ch_transition_" plus its slug.
        channelNameText.setText(nextChannel.getName());
        int id = getResources().getIdentifier("ch_transition_" + nextChannel.getSlug(), "drawable", ZUApplication.getAppContext().getPackageName());
        channelImageView.setImageResource(id);

        final View channelDataLayout = findViewById(R.id.channelDataLayout);

        channelTransitionView.setVisibility(View.VISIBLE);
        channelTransitionView.setSpeed(1f);
        channelTransitionView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The name and image fade in starting 1000 ms after the Lottie starts. When that
                // fade ends, a fade-out begins 1000 ms later.
                channelDataLayout.animate().alpha(1f).setStartDelay(1000).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // animate() returns the same animator, so clearing the listener stops this
                        // end callback from starting another fade-out when the fade-out itself
                        // ends.
                        channelDataLayout.animate().alpha(0f).setStartDelay(1000).setListener(null);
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
            public void onAnimationEnd(Animator animation) {
                channelTransitionView.setVisibility(View.GONE);
                channelChangeView.setVisibility(View.GONE);
                // Each transition adds a new listener, so this one goes once it has run.
                channelTransitionView.removeAnimatorListener(this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        channelTransitionView.playAnimation();
    }

    /**
     * Method to support fragment display in this Activity
     *
     * @param fragment       The fragment to be shown
     * @param tag            The fragment's tag
     * @param addToBackstack If the fragment should be popped on back button press
     */
    public void showFragment(Fragment fragment, String tag, boolean addToBackstack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // With the flag set, the transaction goes on the back stack under the tag, so
        // onBackPressed pops it instead of acting on the controls.
        if (addToBackstack) {
            transaction.addToBackStack(tag);
        }
        // Custom animations are set before replace so they apply to it: slide up on enter and on
        // pop-enter, slide down on exit and on pop-exit.
        transaction.setCustomAnimations(R.animator.slide_up, R.animator.slide_down, R.animator.slide_up, R.animator.slide_down);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.frag_container, fragment, tag);
        transaction.commit();
    }

    public void loadChannel(Channel channel) {
        // Replaces director with a new playlist for the channel and rebuilds the content list.
        // Playback does not start here; callers call startPlayback or rotate the list first.
        director = new VideoPlaylist(channel);
        LinearLayoutManager contentLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        contentList.setLayoutManager(contentLayoutManager);
        contentList.setAdapter(new ContentAdapter(TV2Activity.this, director.getVideos()));
        // A game's thumbnail is a local drawable named by its asset. A video's thumbnail is the
        // remote image for its asset, loaded with Picasso.
        if (director.getFirstVideo().getType().equals("game")) {
            int imageId = getResources().getIdentifier(director.getFirstVideo().getAsset(), "drawable", ZUApplication.getAppContext().getPackageName());
            currentContentImage.setImageResource(imageId);
        } else {
            String imgUrl = String.format("https://thumbs.cdn.example/thumbs/%s/thumb.png", director.getFirstVideo().getAsset(), director.getFirstVideo().getId());
            Picasso.with(TV2Activity.this).load(imgUrl).into(currentContentImage);
        }
    }

    /**
     * Switches to a new Channel, playing the matching transition first
     *
     * @param channel The Channel to be switched to
     */
    public void switchChannel(final Channel channel) {
        SoundManager.getInstance().resetPlaylist();
        // The games channel plays the TV transition and switches after 400 ms. Every other channel
        // plays the channel transition and switches after 1200 ms.
        int delay = 400;
        if (channel.getSlug().equals("babidiboogames")) {
            playTransitionAnimation();
        } else {

            // If switching to the babidiboo TV channel,
            Channel nextChannel = null;
            // The TV channel's first video is looked up in the other channels, and the first
            // channel that holds it is shown; the TV channel itself is shown when none does.
            if (channel.getSlug().equals("babidibootv")) {
                // Find the channel that has the video the babidiboo TV would start playing
                for (Channel showsChannel : ChannelList.getInstance().getChannels()) {
                    for (Video channelVideo : showsChannel.getVideos()) {
                        if (ChannelList.getInstance().videos.get(0).getId().equals(channelVideo.getId()) && !showsChannel.getSlug().equals("babidibootv")) {
                            // Select the channel to be shown in the transition
                            nextChannel = showsChannel;
                            break;
                        }
                    }
                    if (nextChannel != null) break;
                }
            } else {
                nextChannel = channel;
            }
            // Shows the channel found by the search, or the requested channel when the search
            // finds none.
            showChannelTransition(nextChannel != null ? nextChannel : channel);
            delay = 1200;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs after the transition: selects the channel, updates the badge and the list
                // of other channels, and builds a new playlist.
                ChannelList.getInstance().selectChannel(channel);
                int id = getResources().getIdentifier("ch_" + ChannelList.getInstance().getCurrentChannel().getSlug(), "drawable", ZUApplication.getAppContext().getPackageName());
                currentChannelImage.setImageResource(id);
                channelList.setAdapter(new ChannelAdapter(TV2Activity.this, ChannelList.getInstance().getOtherChannels()));
                loadChannel(channel);
                // Rotates the new playlist with its own first entry at position 0.
                director.rotateVideos(director.getVideos().get(0), 0);
                // A game sets the platinum logo without playback. A video is muted and played, and
                // startPlayback then loads and plays the front entry.
                if (director.getVideos().get(0).getType().equals("game")) {
                    updateLogoTheme("game");
                } else {
                    updateLogoTheme("video");
                    playbackController.setMuted(true);
                    playbackController.play();
                    startPlayback();
                }
                controlsMode = MODE_PLAYBACK;
                findViewById(R.id.catchPlayerClick).requestFocus();
            }
        }, delay);

        // The selector animations reverse at once, without waiting for the delayed switch.
        if (logoView.isSelected()) {
            logoView.setSpeed(-1f);
            logoView.playAnimation();
            logoView.setSelected(false);
            moreContentView.setSpeed(-1f);
            moreContentView.playAnimation();
            moreContentView.setSelected(false);
        }
    }

    /**
     * Remove or add Games on the Content Adapter List
     */
    public void updateContentAdapter(boolean showGames) {
        // false removes game entries, and true adds them back.
        if (!showGames) {
            // Each change creates a new adapter so the list shows the edited playlist.
            director.removeGames();
            contentList.setAdapter(new ContentAdapter(TV2Activity.this, director.getVideos()));
        } else {
            director.addGameVideos();
            contentList.setAdapter(new ContentAdapter(TV2Activity.this, director.getVideos()));
        }
    }

    public void playContent(final Video nextVideo, final int position) {
        // Rotating first means the transition choice and the delayed step below both see the
        // requested item as getFirstVideo().
        director.rotateVideos(nextVideo, position);

        int delay = 400;

        // If the user is on the babidiboo TV channel and going to selected content
        if (ChannelList.getInstance().getCurrentChannel().getSlug().equals("babidibootv")
                && !director.getFirstVideo().getType().equals("game")) {
            // Find the channel that has that video
            Channel nextChannel = null;
            for (Channel showsChannel : ChannelList.getInstance().getChannels()) {
                for (Video channelVideo : showsChannel.getVideos()) {
                    if (director.getFirstVideo().getId().equals(channelVideo.getId()) && !showsChannel.getSlug().equals("babidibootv")) {
                        // Select the channel to be shown in the transition
                        nextChannel = showsChannel;
                        break;
                    }
                }
                if (nextChannel != null) break;
            }
            if (nextChannel != null) {
                showChannelTransition(nextChannel);
                delay = 1200;
            }
        } else {
            playTransitionAnimation();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A game only updates the thumbnail. A video shows the loading layout, loads the
                // remote thumbnail and starts playback.
                if (director.getFirstVideo().getType().equals("game")) {
                    int imageId = getResources().getIdentifier(director.getFirstVideo().getAsset(), "drawable", ZUApplication.getAppContext().getPackageName());
                    currentContentImage.setImageResource(imageId);
                } else {
                    Log.v("vgc", "VISIBLE");
                    findViewById(R.id.loadVideoLayout).setVisibility(View.VISIBLE);
                    String imgUrl = String.format("https://thumbs.cdn.example/thumbs/%s/thumb.png", director.getFirstVideo().getAsset(), director.getFirstVideo().getId());
                    Picasso.with(TV2Activity.this).load(imgUrl).into(currentContentImage);
                    startPlayback();
                }
                // The content list is rebuilt so it shows the rotated order, and the screen
                // returns to playback mode with focus on the player.
                contentList.setAdapter(new ContentAdapter(TV2Activity.this, director.getVideos()));
                controlsMode = MODE_PLAYBACK;
                findViewById(R.id.catchPlayerClick).requestFocus();
            }
        }, delay);

        // The selector animations reverse at once, before the delayed step runs.
        if (logoView.isSelected()) {
            logoView.setSpeed(-1f);
            logoView.playAnimation();
            logoView.setSelected(false);
            moreContentView.setSpeed(-1f);
            moreContentView.playAnimation();
            moreContentView.setSelected(false);
        }
    }

    /**
     * @param theme The name of the theme, will transform the logo accordingly; accepts video, game and menu
     **/
    @SuppressLint("RestrictedApi")
    public void updateLogoTheme(String theme) {
        // Fetches the same logo view as logoView and recolours three fill layers of its "bTV"
        // group.
        LottieAnimationView logo = findViewById(R.id.logo);
        KeyPath logoColor3 = new KeyPath("bTV", "Group 3", "Fill 1");
        KeyPath logoColor4 = new KeyPath("bTV", "Group 4", "Fill 1");
        KeyPath logoColor5 = new KeyPath("bTV", "Group 5", "Fill 1");
        // Both callbacks read the colour resource each time Lottie asks for a frame value.
        LottieValueCallback whiteColor = new LottieValueCallback<Integer>() {
            @Override
            public Integer getValue(LottieFrameInfo<Integer> frameInfo) {
                return getResources().getColor(R.color.white);
            }
        };

        LottieValueCallback platinumColor = new LottieValueCallback<Integer>() {
            @Override
            public Integer getValue(LottieFrameInfo<Integer> frameInfo) {
                return getResources().getColor(R.color.platinum);
            }
        };

        // "game" gives a fully opaque platinum logo, "video" a half-transparent white one and
        // "menu" a fully opaque white one. Any other string leaves the logo unchanged.
        switch (theme) {
            case "game":
                logo.animate().alpha(1);
                logo.addValueCallback(logoColor3, LottieProperty.COLOR, platinumColor);
                logo.addValueCallback(logoColor4, LottieProperty.COLOR, platinumColor);
                logo.addValueCallback(logoColor5, LottieProperty.COLOR, platinumColor);
                break;
            case "video":
                logo.animate().alpha(0.5f);
                logo.addValueCallback(logoColor3, LottieProperty.COLOR, whiteColor);
                logo.addValueCallback(logoColor4, LottieProperty.COLOR, whiteColor);
                logo.addValueCallback(logoColor5, LottieProperty.COLOR, whiteColor);
                break;
            case "menu":
                logo.animate().alpha(1);
                logo.addValueCallback(logoColor3, LottieProperty.COLOR, whiteColor);
                logo.addValueCallback(logoColor4, LottieProperty.COLOR, whiteColor);
                logo.addValueCallback(logoColor5, LottieProperty.COLOR, whiteColor);
                break;
        }
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
        // Called through the application's connection listener while this screen is resumed. It
        // shows the offline banner when the connection drops and hides it when the connection
        // returns.
        if (!isConnected) {
            findViewById(R.id.offlineMessage).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.offlineMessage).setVisibility(View.GONE);
        }
    }
}
