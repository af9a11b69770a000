/*
 * Builds the main page of the options pager and wires each row to an action. Rating, help, the
 * studio link, login and restore first pass the AgeVerifier check, and sharing first passes the
 * ParentalDialogFragment puzzle. Rows are shown or hidden by Firebase sign-in state, and a status
 * line shows the active subscription's next payment date or opens the shop. The games switch saves
 * its value to SharedPreferences and tells the host to rebuild its content. Two hosts are handled,
 * TV2Activity and MainActivity, with different layouts and shop fragments.
 */
package br.com.belvizo.babidiboo.fragments;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.ZUApplication;
import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.activities.OnboardActivity;
import br.com.belvizo.babidiboo.model.AgeVerifier;
import br.com.belvizo.babidiboo.model.ChannelList;
import br.com.belvizo.babidiboo.session.Subscription;
import br.com.belvizo.babidiboo.session.SubscriptionManager;
import br.com.belvizo.babidiboo.support.AnalyticsEvents;
import br.com.belvizo.babidiboo.support.purchase.BillingManager;
import br.com.belvizo.babidiboo.support.purchase.SubscriptionSync;
import br.com.belvizo.babidiboo.tv.TV2Activity;

import com.google.firebase.auth.FirebaseAuth;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class OptionsMainFragment extends Fragment {

    /**
     * One verifier serves the login, restore and link actions.
     */
    private final AgeVerifier verifier = new AgeVerifier();

    private void signOut() {

        // A sign-out failure is only logged, so the local cleanup below still runs.
        try {
            FirebaseAuth.getInstance().signOut();
        } catch (Exception e) {
            e.printStackTrace();
        }

        AnalyticsEvents.logEvent(AnalyticsEvents.eventLogout);

        // Resets the subscription and channel singletons, so nothing loaded for the signed-out
        // account stays in memory.
        SubscriptionManager.getInstance().reset();
        ChannelList.getInstance().reset();

        Intent intent = new Intent(getActivity(), OnboardActivity.class);
        // Clearing the task means back cannot return to screens from the old session;
        // OnboardActivity receives the extra "page" set to 2.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("page", 2);
        startActivity(intent);

    }

    private void openLogin() {

        verifier.showParentalControl(getActivity(), new AgeVerifier.AdultCallback() {
            @Override
            public void onAdult() {

                // Requires this fragment to sit as a page inside OptionsContainerFragment; page 2
                // of its pager is login.
                OptionsContainerFragment optionsContainer = (OptionsContainerFragment) getParentFragment();

                optionsContainer.pager.setCurrentItem(2);
            }
        });

    }

    private void restorePurchases() {

        // Logged before the adult check, so every tap is counted, whether or not the check is
        // passed.
        AnalyticsEvents.logEvent(AnalyticsEvents.eventRestore);

        verifier.showParentalControl(getActivity(), new AgeVerifier.AdultCallback() {
            @Override
            public void onAdult() {

                // The spinner stays visible until loadSubscriptions calls the runnable back.
                getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        // The manager is refreshed after the sync so the active-subscription check
                        // sees the newly loaded data.
                        SubscriptionManager.getInstance().refresh();

                        getView().findViewById(R.id.loading).setVisibility(View.GONE);

                        if (SubscriptionManager.getInstance().hasActiveSubscription()) {
                            (new AlertDialog.Builder(getActivity())).setTitle("Sua assinatura foi restaurada").setPositiveButton(android.R.string.ok, null).create().show();
                            // Popping the back stack closes the options screen after a successful
                            // restore.
                            getActivity().getSupportFragmentManager().popBackStack();
                        } else  {
                            // With no active subscription after the sync, store purchases are
                            // queried; the first runnable handles purchases found and the second
                            // handles nothing to restore.
                            BillingManager.getInstance().queryPurchases(new Runnable() {
                                @Override
                                public void run() {

                                    (new AlertDialog.Builder(getActivity())).setTitle("Sua assinatura foi restaurada").setPositiveButton(android.R.string.ok, null).create().show();
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {

                                    (new AlertDialog.Builder(getActivity())).setTitle("Nenhum item para ser restaurado").setPositiveButton(android.R.string.ok, null).create().show();

                                }
                            });

                        }

                    }
                };

                SubscriptionSync.getInstance().loadSubscriptions(runnable);

            }


        });

    }

    private void openDownloads() {

        // Page 1 of the container's pager is the downloads list.
        OptionsContainerFragment optionsContainer = (OptionsContainerFragment) getParentFragment();

        optionsContainer.pager.setCurrentItem(1);

    }

    private void shareApp() {

        DialogFragment parentalDialog = new ParentalDialogFragment(new Runnable() {
            @Override
            public void run() {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // share_text takes two format arguments: the app name and the store listing link.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, getString(R.string.app_name), "https://play.google.com/store/apps/details?id=br.com.belvizo.babidiboo"));
                sendIntent.setType("text/plain");

                AnalyticsEvents.logEvent(AnalyticsEvents.eventShare);

                startActivity(sendIntent);


            }
        });

        parentalDialog.setCancelable(true);

        // Shown through the platform fragment manager because ParentalDialogFragment extends
        // android.app.DialogFragment, not the androidx one.
        parentalDialog.show(getActivity().getFragmentManager(), "parentalControl");


    }

    private void openShop() {

        Fragment shop;
        Bundle bundle = new Bundle();

        // TV hosts pause playback and get ShopFragment with an empty bundle. Any other host is
        // cast to MainActivity and gets ShopFragment2.
        if (getActivity() instanceof TV2Activity) {

            shop = new ShopFragment();

            ((TV2Activity)getActivity()).playbackController.pause();

            shop.setArguments(bundle);

            ((TV2Activity)getActivity()).showFragment(shop, "shop", true);

        } else {

            shop =  new ShopFragment2();

            // If the first queued item is a game, the game is finished and isGamePlaying is
            // stored. Otherwise the current playing state is saved as shouldResumeVideo before
            // pausing, so playback resumes later only if it was running; a video that was already
            // paused stores false and stays paused.
            if (((MainActivity)getActivity()).director.getFirstVideo().getType().equals("game")) {

                bundle.putBoolean("isGamePlaying", true);

                ((MainActivity) getActivity()).gameController.finishGame();

            } else {

                bundle.putBoolean("shouldResumeVideo", ((MainActivity)getActivity()).playbackController.isPlaying());
                ((MainActivity) getActivity()).playbackController.pause();

            }

            shop.setArguments(bundle);

            ((MainActivity)getActivity()).replaceFragmentSlide(shop, "shop", true);

        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root;

        if (getActivity() instanceof TV2Activity) {
            root = inflater.inflate(R.layout.fragment_options_main_tv, container, false);
        } else {
            root = inflater.inflate(R.layout.fragment_options_main, container, false);
        }

        // Parental checks happen inside each handler, not here; downloads and sign-out open with
        // no check.
        root.findViewById(R.id.opRestore).setOnClickListener((View v) -> {restorePurchases();});
        root.findViewById(R.id.opShare).setOnClickListener((View v) -> {shareApp();});
        root.findViewById(R.id.opRate).setOnClickListener((View v) -> {openLink("https://play.google.com/store/apps/details?id=br.com.belvizo.babidiboo");});
        root.findViewById(R.id.opHelp).setOnClickListener((View v) -> {openLink("http://www.studio.example/suporte/");});
        root.findViewById(R.id.opBelviZo).setOnClickListener((View v) -> {openLink("http://www.studio.example/");});
        root.findViewById(R.id.opDownloaded).setOnClickListener((View v) -> {openDownloads();});

        root.findViewById(R.id.opLogin).setOnClickListener((View v) -> {openLogin();});

        root.findViewById(R.id.opSair).setOnClickListener((View v) -> {signOut();});

        Switch gamesSwitch = root.findViewById(R.id.gameSwitch);

        gamesSwitch.setChecked(ZUApplication.isGamesEnabled());
        gamesSwitch.setOnCheckedChangeListener(createGameSwitchListener());

        // Tapping the row flips the switch, which fires the same listener as tapping the switch
        // itself.
        root.findViewById(R.id.opGame).setOnClickListener((View v) -> { toggleGame(gamesSwitch);});

        TextView email = root.findViewById(R.id.subEmail);

        // Signed in shows the email and hides login; signed out hides sign-out and restore and
        // leaves login visible.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            email.setText(FirebaseAuth.getInstance().getCurrentUser().getEmail());
            root.findViewById(R.id.opLogin).setVisibility(View.GONE);
        } else {
            root.findViewById(R.id.opSair).setVisibility(View.GONE);
            root.findViewById(R.id.opRestore).setVisibility(View.GONE);
        }

        TextView status = root.findViewById(R.id.subStatus);

        // The subscription line is passed in so it can become a shop button when no subscription
        // is active.
        updateSubscriptionStatus(status, root.findViewById(R.id.subsLine));

        TextView version = root.findViewById(R.id.version);

        version.setText("v1.7.4");

        return root;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts focus on the subscription line once the view exists.
        view.findViewById(R.id.subsLine).requestFocus();

    }

    public CompoundButton.OnCheckedChangeListener createGameSwitchListener() {

        return (CompoundButton buttonView, boolean isChecked) -> {

            // Uses a preferences file named after the package.
            SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("useGames", isChecked);
            // commit writes synchronously, so loadGamesPreference on the next line reads the new
            // value.
            editor.commit();
            ((ZUApplication) getActivity().getApplication()).loadGamesPreference();

            AnalyticsEvents.logEvent(isChecked ? AnalyticsEvents.eventGamesOn : AnalyticsEvents.eventGamesOff);

            // The host then refreshes its queue or its content list with the new setting.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).updateQueue(isChecked);
            } else if (getActivity() instanceof TV2Activity) {
                ((TV2Activity)getActivity()).updateContentAdapter(isChecked);
            }
        };

    }

    public void toggleGame(Switch gameSwitch) {

        boolean isChecked = gameSwitch.isChecked();
        // Flipping always changes the value, so setChecked always fires the change listener.
        gameSwitch.setChecked(!isChecked);
    }

    private void updateSubscriptionStatus(TextView status, View click) {

        if (SubscriptionManager.getInstance().hasActiveSubscription()) {

            Subscription subscription = null;

            // Takes the first active subscription in list order.
            for(Subscription sub : SubscriptionManager.getInstance().getSubscriptions()) {
                if (sub.isActive()) {
                    subscription = sub;
                    break;
                }
            }

            Date today = Calendar.getInstance().getTime();
            Date expire = subscription.getNextPaymentDate();

            // With no payment date, the status text keeps whatever the layout set.
            if (expire != null) {

                String formattedDate = DateFormat.getDateInstance(DateFormat.SHORT).format(expire);

                // A date already passed shows the expiradoem string, otherwise validoate, both
                // with the short locale date; for example, today one day after expire shows the
                // expired text.
                if (today.after(expire)) {
                    status.setText(getString(R.string.expiradoem, formattedDate));
                } else {
                    status.setText(getString(R.string.validoate, formattedDate));
                }
            }

        } else {

            // Only users without an active subscription get the shop link; with one, this method
            // sets no click action on the line.
            click.setOnClickListener((v) -> { openShop();});

        }

    }

    private void openLink(String url) {

        verifier.showParentalControl(getActivity(), new AgeVerifier.AdultCallback() {
            @Override
            public void onAdult() {

                try {

                    // Only the rate and help URLs log an event; any other URL opens without one.
                    switch (url) {
                        case "https://play.google.com/store/apps/details?id=br.com.belvizo.babidiboo":
                            AnalyticsEvents.logEvent(AnalyticsEvents.eventRate);
                            break;
                        case "http://www.studio.example/suporte/":
                            AnalyticsEvents.logEvent(AnalyticsEvents.eventHelp);
                            break;
                    }

                    // Opens a Custom Tab with a black toolbar and the default share menu item.
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setToolbarColor(getResources().getColor(R.color.black));

                    builder.addDefaultShareMenuItem();
                    CustomTabsIntent customTabs = builder.build();
                    customTabs.launchUrl(getActivity(), Uri.parse(url));

                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });

    }

}
