/*
 * Builds one page of the onboarding ViewPager from the "page" index in its arguments and wires
 * that page's buttons. Page 0 advances, page 1 turns on Firebase messaging or skips it, and page 2
 * offers the subscription purchase or skips straight to the app. Pages move by incrementing the
 * pager of the host OnboardActivity, so this fragment must be hosted by that activity. Purchases
 * go through the in-app billing service held by BillingManager: buyProduct launches the buy intent
 * with a random payload, and onActivityResult checks that payload before recording the payment in
 * SubscriptionManager and, for signed-in users, in SubscriptionSync. Paths that leave onboarding
 * set seenOnboard and replace the task with the phone or TV home activity.
 */
package br.com.belvizo.babidiboo.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.ZUApplication;
import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.activities.OnboardActivity;
import br.com.belvizo.babidiboo.session.Subscription;
import br.com.belvizo.babidiboo.session.SubscriptionManager;
import br.com.belvizo.babidiboo.support.AnalyticsEvents;
import br.com.belvizo.babidiboo.support.ZUFirebaseInstance;
import br.com.belvizo.babidiboo.support.purchase.BillingManager;
import br.com.belvizo.babidiboo.support.purchase.SubscriptionSync;
import br.com.belvizo.babidiboo.tv.TV2Activity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;

/**
 * Uma fragment utilizada para compor uma página do onboarding
 */
public class OnboardFragment extends Fragment {

    /**
     * Layout de cada página
     */
    public static final int[] pageLayouts = {
            R.layout.onboard_page1,
            R.layout.onboard_page2,
            R.layout.onboard_page4
    };

    /**
     * buyProduct and onActivityResult choose between these two IDs with the same remote config
     * rule, so the ID checked on the result matches the one bought.
     */
    private static String monthlyProductId = "br.com.belvizo.babidiboo.sub.30.1";
    private static String secondaryProductId = "br.com.belvizo.babidiboo.sub.30.2";

    /**
     * The private preferences file named after the package, the same file that later receives the
     * seenOnboard flag.
     */
    private SharedPreferences prefs;

    /**
     * Random 36-character value made for each purchase attempt. The result handler records the
     * purchase only when the returned developerPayload equals it, and it lives only in this field.
     */
    private String purchasePayload;
    public View loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The "page" argument is required and indexes pageLayouts, so it must be 0, 1 or 2. Any
        // other value throws when the layout is inflated.
        final int position = getArguments().getInt("page");
        // Inflated without a parent; the ViewPager adapter attaches the page view.
        View view = inflater.inflate(pageLayouts[position], null, false);
        prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);


        switch (position) {
            case 0:
                view.findViewById(R.id.onBtn).setOnClickListener(v -> advancePage());
                if(ZUApplication.isTelevision){
                    view.findViewById(R.id.onBtn).setBackgroundResource(R.drawable.on_btn_green_tv);
                    view.findViewById(R.id.onBtn).requestFocus();
                }
                break;
            case 1:
                // On page 1 the main button accepts notifications and onBtn declines them; both
                // move to the next page.
                view.findViewById(R.id.onNotification).setOnClickListener(v -> enableFirebaseAndAdvance());
                if(ZUApplication.isTelevision){
                    view.findViewById(R.id.onNotification).setBackgroundResource(R.drawable.on_btn_green_tv);
                    view.findViewById(R.id.onNotification).requestFocus();
                }
                view.findViewById(R.id.onBtn).setOnClickListener(v -> goToNextPage());
                break;
            case 2:

                view.findViewById(R.id.onShop).setOnClickListener(v -> buyProduct());
                if(ZUApplication.isTelevision){
                    view.findViewById(R.id.onShop).setBackgroundResource(R.drawable.on_btn_green_tv);
                    view.findViewById(R.id.onShop).requestFocus();
                }
                // On page 2 onBtn skips the purchase and ends onboarding.
                view.findViewById(R.id.onBtn).setOnClickListener(v -> skipOnboarding());
                break;
        }

        loadingView = getActivity().findViewById(R.id.loading);

        // The page root takes no focus, so the TV D-pad focus stays on the button requested above.
        view.setFocusable(false);

        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Em tablets roda a transição do fundo, e avança para a próxima página
     */
    private void advancePage() {

        // On tablets the onContainer background must be a TransitionDrawable for this cast. It
        // cross-fades over 300 ms while the pager moves.
        if (getResources().getBoolean(R.bool.isTablet)) {
            TransitionDrawable transition = (TransitionDrawable) getActivity().findViewById(R.id.onContainer).getBackground();
            transition.startTransition(300);
        }

        // vai para a próxima página
        OnboardActivity activity = (OnboardActivity) getActivity();
        ViewPager viewPager = activity.pager;
        // Relies on the pager's own bounds, which keep the index inside the adapter's page count.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    /**
     * Ativa o Firebase e avança para a próxima página
     */
    private void enableFirebaseAndAdvance() {
        // a partir desse momento já podemos deixar o Firebase ativo
        prefs.edit().putBoolean("useFirebase", true).apply();
        // The preference is written whether or not the service starts; the messaging service is
        // started now only when the activity reports isReady.
        if (((OnboardActivity)getActivity()).isReady()) {
            Intent intent = new Intent(getActivity(), ZUFirebaseInstance.class);
            getActivity().startService(intent);
        }

        // Logged on every accept tap, even when the service was not started.
        AnalyticsEvents.logEvent(AnalyticsEvents.eventNotificationsOn);

        // vai para a próxima página
        OnboardActivity activity = (OnboardActivity) getActivity();
        ViewPager viewPager = activity.pager;
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    private void goToNextPage() {
        // Declining only logs the choice; useFirebase is left untouched and the pager moves on.
        AnalyticsEvents.logEvent(AnalyticsEvents.eventNotificationsNotNow);

        // vai para a próxima página
        OnboardActivity activity = (OnboardActivity) getActivity();
        ViewPager viewPager = activity.pager;
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    private void skipOnboarding() {
        SharedPreferences.Editor prefsEditor = (getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE)).edit();
        // commit writes synchronously, so the flag is stored before the activity below replaces
        // this task.
        prefsEditor.putBoolean("seenOnboard", true).commit();
        AnalyticsEvents.logEvent(AnalyticsEvents.eventTrialNotNow);

        openMainScreen();
    }

    private void openMainScreen() {
        if (ZUApplication.isTelevision) {
            Intent intent = new Intent(getActivity(), TV2Activity.class);
            // NEW_TASK together with CLEAR_TASK removes the onboarding activity from the back
            // stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intent);
        }
    }

    private void buyProduct() {

        /**
         * Chama a Google  Play Store para obter um PendingIntent para efetuar a compra da assinatura
         */
        try {
            String productId;
            // If the remote config value equals the monthly ID, that ID is used. Any other value
            // selects the secondary ID.
            if (FirebaseRemoteConfig.getInstance().getString("monthly_subscription_ID").equals(monthlyProductId)) {
                productId = monthlyProductId;
            } else {
                productId = secondaryProductId;
            }

            String packageName = getActivity().getPackageName();
            // Sent with the buy request and expected back as developerPayload in the purchase
            // result.
            this.purchasePayload = BillingManager.getInstance().randomString(36);

            // Asks the billing service for a buy intent for a "subs" item, passing the product ID
            // and the payload. The returned Bundle carries the response code and, when allowed,
            // the intent.
            Bundle buyIntentBundle = BillingManager.getInstance().service.getBuyIntent(3, packageName, productId,
                    "subs", this.purchasePayload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            //no caso do usuário já ser um comprador
            if (response == 7) {
                // Already-owned branch: the subscription is activated locally and onboarding ends
                // without any purchase screen.
                SubscriptionManager.getInstance().activate(productId);
                getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("seenOnboard", true).commit();

                openMainScreen();
            } else if (response == 6) {
                AlertDialog.Builder dialogExplain = new AlertDialog.Builder(getActivity());
                // Shows the raw constant name as the dialog text; the user stays on this page.
                dialogExplain.setMessage("BILLING_RESPONSE_RESULT_ERROR");
                dialogExplain.setCancelable(true);
                dialogExplain.create().show();
            } else if (response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Request code 1001 is the value onActivityResult checks. Starting the intent
                // sender from the fragment sends the result to this fragment's onActivityResult.
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                        1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                        Integer.valueOf(0), null);
                AnalyticsEvents.logEvent(AnalyticsEvents.eventTrialStart);
            }
        } catch (Exception e) {
            // Any exception from config, billing or the intent launch is printed only; the page
            // stays as it was with no message.
            e.printStackTrace();
        }

    }

    /**
     * Trata o resultado da compra na Google Play Store, parseando o JSON obtido quando ela foi concluída
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // se o código do produto estiver alternado, usa ele no lugar do normal
        String productId;
        if (FirebaseRemoteConfig.getInstance().getString("monthly_subscription_ID").equals(monthlyProductId)) {
            productId = monthlyProductId;
        } else {
            productId = secondaryProductId;
        }

        // Only results for request 1001 with data are handled. Anything else, including a null
        // data intent, changes nothing and leaves loadingView as it is.
        if (requestCode == 1001 && data != null) {
            this.loadingView.setVisibility(View.GONE);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            // Defaults to 0 when the extra is missing, so a result without a code goes down the
            // purchase-parsing branch.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);

            // se a compra já foi dada, registra que já é um assinante
            if (responseCode == 7) {
                // Same already-owned handling as in buyProduct, but it uses the config-chosen
                // productId because no purchase JSON is parsed on this path.
                Subscription newSubscription = SubscriptionManager.getInstance().getSubscription(productId);
                SubscriptionManager.getInstance().activate(newSubscription);

                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    SubscriptionSync.getInstance().saveSubscription(newSubscription);
                }

                getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("seenOnboard", true).commit();
                openMainScreen();

            } else if (responseCode == 0) {
                try {
                    JSONObject object = new JSONObject(purchaseData);

                    // obtém o product ID pelo objeto JSON
                    String boughtProductId = object.getString("productId");
                    String payload = object.getString("developerPayload");

                    // A mismatched payload records nothing and skips navigation, so the user stays
                    // on the purchase page.
                    if (payload.equals(this.purchasePayload)) {
                        int purchaseState = object.getInt("purchaseState");
                        long purchaseTime = object.getLong("purchaseTime");

                        // se a compra rolou de boa, ativa a assinatura no sistema
                        if (purchaseState == 0) {

                            // Analytics failures are caught here so they cannot stop the payment
                            // from being recorded below.
                            try {
                                AnalyticsEvents.logEventWithCallback(boughtProductId, ((OnboardActivity)getActivity()).priceInfo);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }

                            // Records the purchase time for the product ID reported by the
                            // purchase JSON, not the config-chosen ID.
                            SubscriptionManager.getInstance().recordPayment(boughtProductId, purchaseTime);

                            // se o usuário está logado, marca ele como assinante no Firebase
                            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                            if (firebaseAuth.getCurrentUser() != null) {
                                SubscriptionSync.getInstance().saveSubscription(SubscriptionManager.getInstance().getSubscription(boughtProductId));
                            }
                        } else {
                            // Any purchaseState other than 0 deactivates that product instead.
                            SubscriptionManager.getInstance().deactivate(boughtProductId);
                        }

                        // Onboarding is marked seen whether the subscription was activated or
                        // deactivated.
                        getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("seenOnboard", true).commit();

                        openMainScreen();
                    }
                } catch (Exception jsonException) {
                    // A missing JSON field or unparsable data is printed only; nothing is recorded
                    // and no navigation happens.
                    jsonException.printStackTrace();
                }
            }
        }

    }

    /**
     * Na TV, tira o foco da página e o coloca no botão principal da página indicada
     */
    public void requestPageFocus(int page) {
        // Focus handling matters only for D-pad navigation, so phones skip this entirely.
        if (ZUApplication.isTelevision) {
            // Making the page root non-focusable lets the chosen button hold focus instead of the
            // container.
            getView().setFocusable(false);
            switch (page) {
                case 0:
                    getView().findViewById(R.id.onBtn).requestFocus();
                    break;
                case 1:
                    getView().findViewById(R.id.onNotification).requestFocus();
                    break;
                case 2:
                    getView().findViewById(R.id.loginBtn).requestFocus();
                    break;
                case 3:
                    getView().findViewById(R.id.onShop).requestFocus();
                    break;
            }
        }
    }

    /**
     * Reseta todos os estados para desenhar a tela de Login no início
     */
    public void showLoginForm(){
        // Hides the login and register panels and shows the menu, then closes the keyboard.
        getView().findViewById(R.id.loginFields).setVisibility(View.GONE);
        getView().findViewById(R.id.registerFields).setVisibility(View.GONE);
        getView().findViewById(R.id.menuField).setVisibility(View.VISIBLE);

        // esconde o teclado
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);

        // Writes the shared static step counter on OnboardActivity back to 1.
        OnboardActivity.onboardStep = 1;
    }


}
