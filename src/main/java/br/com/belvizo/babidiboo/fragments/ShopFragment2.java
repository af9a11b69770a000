/*
 * Presents a subscription store: a three-page ViewPager with dot indicators, three plan buttons
 * that each choose a SKU, and a buy button that starts a Play billing purchase. On start,
 * SkuLoadTask queries SKU details off the main thread through BillingManager's service.
 * parseSkuDetails then fills skuPrices, currencySymbol and freeTrialText, and showPrices writes
 * the formatted prices onto the plan buttons; if nothing loads, the fragment pops itself off the
 * back stack. startPurchase launches the buy intent with request code 1001 and a random payload,
 * and onActivityResult checks that payload before recording the payment and syncing the
 * subscription. selectedSku is the shared state linking the plan buttons, updateSelectedPlan and
 * both purchase paths.
 */
package br.com.belvizo.babidiboo.fragments;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.ZUApplication;
import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.session.Subscription;
import br.com.belvizo.babidiboo.session.SubscriptionManager;
import br.com.belvizo.babidiboo.support.AnalyticsEvents;
import br.com.belvizo.babidiboo.support.purchase.BillingManager;
import br.com.belvizo.babidiboo.support.purchase.MicrosValue;
import br.com.belvizo.babidiboo.support.purchase.SubscriptionSync;
import br.com.belvizo.babidiboo.tv.TV2Activity;

import com.google.firebase.auth.FirebaseAuth;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopFragment2 extends Fragment {

    View channelsButton;
    TextView freeTrialLabel;

    /**
     * Set by loadSkuDetails on the background thread and read in onPostExecute to choose between
     * showing prices and closing the shop; it stays false when the query throws or returns an
     * empty list.
     */
    private boolean skusLoaded;
    /**
     * The SKU bought when the buy button is pressed; it starts as the SKU behind shop3, so that
     * button is highlighted on the first resume.
     */
    private String selectedSku = "br.com.belvizo.babidiboo.sub.360.1";
    /**
     * Both this and currencySymbol are overwritten by every entry parseSkuDetails reads, so they
     * hold the values of the last SKU in the response list.
     */
    private String freeTrialText = "";
    private String currencySymbol;

    ViewPager pager;
    TextView buyButton;
    TextView monthlyButton;
    View semesterButton;
    View annualButton;

    /**
     * Fresh value sent with each buy intent and compared with the purchase data's developerPayload
     * in onActivityResult; a result carrying a different payload is ignored.
     */
    private String developerPayload;
    /**
     * Maps product id to the store's formatted price string (first) and its micros amount with
     * currency (second); showPrices uses first for labels and second for per-month figures, and
     * onActivityResult passes second to analytics.
     */
    private HashMap<String, Pair<String, MicrosValue>> skuPrices = new HashMap<>();

    public ShopFragment2() {
    }

    /**
     * Returns a listener shared by the three plan buttons; each button's tag must be a String, and
     * a tag other than "1", "2" or "3" leaves selectedSku unchanged while still highlighting the
     * tapped view.
     */
    private View.OnClickListener createPlanClickListener(){
        return view -> {
            switch ((String)view.getTag()){
                case "1":
                    selectedSku = "br.com.belvizo.babidiboo.sub.30.2";
                    break;

                case "2":
                    selectedSku = "br.com.belvizo.babidiboo.sub.180.1";
                    break;

                case "3":
                    selectedSku = "br.com.belvizo.babidiboo.sub.360.1";
                    break;
            }
            // Clears all three highlights before marking the tapped view, so only one plan looks
            // selected.
            if (getView() != null) {
                monthlyButton.setSelected(false);
                semesterButton.setSelected(false);
                annualButton.setSelected(false);
            }
            view.setSelected(true);
        };

    }

    /**
     * Restores the highlight for selectedSku after the view is recreated; it marks one button
     * selected and clears none.
     */
    private void updateSelectedPlan(){
        if (getView() != null) {
            switch (selectedSku) {
                case "br.com.belvizo.babidiboo.sub.30.2":
                    getView().findViewById(R.id.shop1).setSelected(true);
                    break;
                case "br.com.belvizo.babidiboo.sub.180.1":
                    getView().findViewById(R.id.shop2).setSelected(true);
                    break;
                case "br.com.belvizo.babidiboo.sub.360.1":
                    getView().findViewById(R.id.shop3).setSelected(true);
                    break;
            }
        }
    }

    /**
     * Dims every dot to half opacity, then brightens the one for the pager's current page, e.g. on
     * page 1 only indicator2 animates to full opacity; indicator4 is always hidden.
     */
    private void updateIndicators(){
        if (getView() == null || pager == null) return;

        getView().findViewById(R.id.indicator1).animate().alpha(0.5f);
        getView().findViewById(R.id.indicator2).animate().alpha(0.5f);
        getView().findViewById(R.id.indicator3).animate().alpha(0.5f);
        getView().findViewById(R.id.indicator4).animate().alpha(0.5f);
        getView().findViewById(R.id.indicator4).setVisibility(View.GONE);

        switch (pager.getCurrentItem()) {
            case 0:
                getView().findViewById(R.id.indicator1).animate().alpha(1f);
                break;

            case 1:
                getView().findViewById(R.id.indicator2).animate().alpha(1f);
                break;

            case 2:
                getView().findViewById(R.id.indicator3).animate().alpha(1f);
                break;

            case 3:
                getView().findViewById(R.id.indicator4).animate().alpha(1f);
                break;
        }
    }

    /**
     * Runs the billing query off the main thread, because loadSkuDetails calls the billing service
     * synchronously, then applies the outcome on the main thread.
     */
    private class SkuLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {

            loadSkuDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Skips all UI work when the fragment was detached while the query ran.
            if (isAdded()) {
                if (skusLoaded) {
                    showPrices();
                } else {
                    // Without usable SKU details the shop removes itself from the back stack and
                    // hides the spinner; failures here are only logged.
                    try {
                        getActivity().getSupportFragmentManager().popBackStack();
                        getView().findViewById(R.id.loading).setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds ITEM_ID_LIST from every subscription SubscriptionManager holds and asks the billing
     * service for their details. Only response code 0 with a non-empty DETAILS_LIST sets
     * skusLoaded and parses the prices; any other code leaves skusLoaded as it was.
     */
    protected void loadSkuDetails(){
        ArrayList<String> skus = new ArrayList<>();

        List<Subscription> tmp = SubscriptionManager.getInstance().getSubscriptions();
        for (Subscription s : tmp) {
            skus.add(s.getSubscriptionId());
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skus);

        try {
            Bundle skuDetails = BillingManager.getInstance().service.getSkuDetails(3, getActivity().getPackageName(), "subs", querySkus);

            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                if (responseList.size() > 0) {
                    skusLoaded = true;
                    parseSkuDetails(responseList);
                } else {
                    skusLoaded = false;
                }
            }
        } catch (Exception e) {
            skusLoaded = false;
            e.printStackTrace();
        }
    }

    /**
     * Swaps in the channel list with a fade; the host must be MainActivity, otherwise the cast
     * fails and the failure is only logged.
     */
    public void openChannels() {
        try {
            ChannelListFragment channelList = new ChannelListFragment();
            ((MainActivity) getActivity()).replaceFragmentFade(channelList, "channels", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a buy intent for selectedSku with a new payload from randomString(36) and acts on
     * the response code. Code 0 launches the store's purchase screen, 6 shows an error dialog, and
     * 7 activates the SKU locally and closes the shop; other codes do nothing and exceptions are
     * only logged.
     */
    protected void startPurchase() {

        try {
            String sku = selectedSku;
            String packageName = getActivity().getPackageName();

            developerPayload = BillingManager.getInstance().randomString(36);

            Bundle buyIntentBundle = BillingManager.getInstance().service.getBuyIntent(3, packageName, sku, "subs", developerPayload);

            int response = buyIntentBundle.getInt("RESPONSE_CODE");

            switch (response) {
                case 0:
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                    // onActivityResult matches request code 1001 to pick up this purchase's
                    // result.
                    startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0), null);
                    break;

                case 6:
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setMessage("BILLING_RESPONSE_RESULT_ERROR");
                    alertDialog.setCancelable(true);

                    alertDialog.create().show();
                    break;

                case 7:
                    SubscriptionManager.getInstance().activate(sku);
                    getActivity().getSupportFragmentManager().popBackStack();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles only request 1001 with non-null data; a missing RESPONSE_CODE extra counts as 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1001 && data != null) {

            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            int response = data.getIntExtra("RESPONSE_CODE", 0);

                // Code 7 activates selectedSku without reading any purchase data.
                if (response == 7) {
                    SubscriptionManager.getInstance().activate(selectedSku);
                    getActivity().getSupportFragmentManager().popBackStack();
                } else if (response == 0) {
                    try {
                        JSONObject mainJsonObject = new JSONObject(purchaseData);

                        String psku = mainJsonObject.getString(
                                "productId");

                        String payload = mainJsonObject.getString("developerPayload");
                        // On a payload mismatch the method returns early, so nothing is recorded
                        // and the shop stays open.
                        if (!payload.equals(developerPayload)) {
                            return;
                        }

                        int purchaseState = mainJsonObject.getInt("purchaseState");
                        long purchaseTime = mainJsonObject.getLong("purchaseTime");

                        // Purchase state 0 records the payment, stores the purchase time as the
                        // last payment date and recomputes the next one; the subscription is
                        // synced remotely only while a Firebase user is signed in.
                        if (purchaseState == 0) {

                            // Needs skuPrices to already hold psku from the SKU query; a missing
                            // entry throws here and is caught by the outer handler, so the
                            // remaining recording steps do not run.
                            AnalyticsEvents.logEventWithCallback(psku, skuPrices.get(psku).second);

                            SubscriptionManager.getInstance().recordPayment(psku, purchaseTime);

                            Subscription s = SubscriptionManager.getInstance().getSubscription(psku);
                            s.setLastPaymentDate(purchaseTime);
                            s.computeNextPaymentDate();

                            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                SubscriptionSync.getInstance().saveSubscription(SubscriptionManager.getInstance().getSubscription(psku));
                            }
                        } else {
                            // Something is wrong with this purchase
                            SubscriptionManager.getInstance().deactivate(psku);
                        }

                        // The shop closes after both the recorded and the deactivated outcome.
                        try {
                            getActivity().getSupportFragmentManager().popBackStack();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each creation starts with an empty price map, so prices come only from this instance's
        // SKU query.
        skuPrices = new HashMap<>();
    }

    /**
     * Inflates the layout and wires the pager, the three plan buttons and the buy button;
     * showPrices later makes the buy button visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shopv2, container, false);
        pager = v.findViewById(R.id.viewpager);
        setupPager(pager);

        monthlyButton = v.findViewById(R.id.shop1);
        monthlyButton.setOnClickListener(createPlanClickListener());

        semesterButton = v.findViewById(R.id.shop2);
        semesterButton.setOnClickListener(createPlanClickListener());

        annualButton = v.findViewById(R.id.shop3);
        annualButton.setOnClickListener(createPlanClickListener());

        buyButton = v.findViewById(R.id.btnShop);
        buyButton.setOnClickListener(view -> startPurchase());

        freeTrialLabel = v.findViewById(R.id.freeTrial);

        return v;
    }

    /**
     * Restores whatever the shop interrupted, based on the arguments it was opened with. It
     * resumes the game timer, or else resumes video on MainActivity or TV2Activity, and separately
     * dismisses the fragment tagged "adBreak". Arguments must be set, since getArguments() is used
     * without a null check.
     */
    @Override
    public void onDestroy() {
        if (getArguments().getBoolean("isGamePlaying", false)) {
            ((MainActivity) getActivity()).gameController.resumeTimer();
        } else if (getArguments().getBoolean("shouldResumeVideo", false)) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).playbackController.play();
            } else if (getActivity() instanceof TV2Activity) {
                ((TV2Activity) getActivity()).playbackController.play();
            }
        }
        if (getArguments().getBoolean("isFromAdBreak", false)) {
            try {
                ((AdBreakFragment) getFragmentManager().findFragmentByTag("adBreak")).dismissAdBreak();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Re-syncs the dots and the plan highlight, then rebinds channelsButton, which exists only
     * once the pager has built page 0.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateIndicators();
        updateSelectedPlan();

        if (channelsButton != null) {
            channelsButton.setOnClickListener(view -> {
                // The channel list opens 300 ms after the tap, and the isAdded check stops it when
                // the fragment is gone by then.
                view.postDelayed(() -> {
                    if (isAdded()) {
                        openChannels();
                    }
                }, 300);
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The SKU query runs again on every start, so prices refresh each time the fragment comes
        // back to the foreground.
        new SkuLoadTask().execute();
    }

    /**
     * Reveals the buy button, hides the spinner and fills the plan labels. Per-month figures
     * divide the stored amount by 12 for the annual button and by 6 for the semester one,
     * formatted to two decimals: if toCurrencyUnits() returned 59.88, the annual line gets
     * currencySymbol + " 4.99". All three SKUs must be in skuPrices, because a missing one throws,
     * is logged, and leaves the later labels unchanged.
     */
    protected void showPrices() {
        buyButton.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.loading).setVisibility(View.GONE);

        try {
            monthlyButton.setText(getString(R.string.shopv2_mensal, skuPrices.get("br.com.belvizo.babidiboo.sub.30.2").first));

            String monthPrice = currencySymbol + " " + new DecimalFormat("0.00").format(skuPrices.get("br.com.belvizo.babidiboo.sub.360.1").second.toCurrencyUnits() / 12.0d);
            TextView textView = annualButton.findViewById(R.id.text3_1);
            textView.setText(getString(R.string.shopv2_mensal, monthPrice));

            textView = annualButton.findViewById(R.id.text3_2);
            textView.setText(getString(R.string.shopv2_anual, skuPrices.get("br.com.belvizo.babidiboo.sub.360.1").first));

            monthPrice = currencySymbol + " " + new DecimalFormat("0.00").format(skuPrices.get("br.com.belvizo.babidiboo.sub.180.1").second.toCurrencyUnits() / 6.0d);
            textView = semesterButton.findViewById(R.id.text2_1);
            textView.setText(getString(R.string.shopv2_mensal, monthPrice));

            textView = semesterButton.findViewById(R.id.text2_2);
            textView.setText(getString(R.string.shopv2_semestral, skuPrices.get("br.com.belvizo.babidiboo.sub.180.1").first));

            freeTrialLabel.setText(freeTrialText);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupPager(ViewPager pager) {
        final PagerAdapter adapter = new PagerAdapter() {
            // Three pages, matched to indicator1–indicator3; they are inflated with the
            // application context.
            int[] pageLayouts = {R.layout.shopv2_page1, R.layout.shopv2_page2, R.layout.shopv2_page4};

            @Override
            public int getCount() {
                return pageLayouts.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View v = LayoutInflater.from(ZUApplication.getAppContext()).inflate(pageLayouts[position], container, false);
                container.addView(v);

                // Page 0 holds the channels button, and keeping it in channelsButton lets onResume
                // rebind it.
                if (position == 0) {

                    channelsButton = v.findViewById(R.id.btnCanais);
                    channelsButton.setOnClickListener(view -> {
                        view.postDelayed(() -> {
                            if (isAdded()) {
                                openChannels();
                            }
                        }, 300);
                    });
                }

                return v;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return object == view;
            }
        };

        pager.setAdapter(adapter);
        // Existing listeners are cleared first, so recreating the view does not stack duplicate
        // indicator updates.
        pager.clearOnPageChangeListeners();

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateIndicators();
            }
        });
    }

    /**
     * Reads each JSON entry's id, display price, micros amount, currency and period, records the
     * period in SubscriptionManager and stores the price pair in skuPrices. A malformed entry is
     * logged and skipped without stopping the rest.
     */
    protected void parseSkuDetails(ArrayList<String> responseList) {
        for (String thisResponse : responseList) {
            try {
                JSONObject object = new JSONObject(thisResponse);
                String sku = object.getString("productId");
                String price = object.getString("price");
                int priceAmount = object.getInt("price_amount_micros");
                String priceCurrencyCode = object.getString("price_currency_code");
                String period = object.getString("subscriptionPeriod");
                SubscriptionManager.getInstance().setSubscriptionPeriod(sku, period);

                freeTrialText = formatFreeTrial(object.getString("freeTrialPeriod"));
                currencySymbol = Currency.getInstance(priceCurrencyCode).getSymbol();

                skuPrices.put(sku, new Pair<>(price, new MicrosValue(priceAmount, priceCurrencyCode)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses an ISO 8601 period such as the store's freeTrialPeriod. Digits build up in duration
     * until a unit letter Y, M, W or D assigns them to that unit; P and other letters are skipped.
     * With no years or months the result is in days with weeks counted as 7, so "P1W3D" gives 10;
     * with months but no years it reports months, so "P2M" gives 2; otherwise it reports only
     * years, so "P1Y6M" gives 1. An empty string yields 0 days.
     */
    public String formatFreeTrial(String freeTrialPeriod) {
        freeTrialPeriod.toUpperCase();
        String duration = "";
        //each unit is a number. for example "P1Y6M3D" contains three types of units: Y,M and D.
        String durationInYears = "0";
        String durationInMonths = "0";
        String durationInWeeks = "0";
        String durationInDays = "0";
        for (int i = 0; i < freeTrialPeriod.toCharArray().length; i++) {
            if (!Character.toString(freeTrialPeriod.charAt(i)).equals("P")) {
                if (TextUtils.isDigitsOnly(Character.toString(freeTrialPeriod.charAt(i)))) {
                    duration = String.format("%s%s", duration, Character.toString(freeTrialPeriod.charAt(i)));
                } else {
                    switch (Character.toString(freeTrialPeriod.charAt(i))) {
                        case "Y":
                            durationInYears = duration;
                            duration = "";
                            break;
                        case "M":
                            durationInMonths = duration;
                            duration = "";
                            break;
                        case "W":
                            durationInWeeks = duration;
                            duration = "";
                            break;
                        case "D":
                            durationInDays = duration;
                            duration = "";
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        if ((durationInMonths.equals("0")) && (durationInYears.equals("0"))) {
            // No Years and Months, so use days;
            int daysInSubscription = Integer.parseInt(durationInWeeks) * 7 + Integer.parseInt(durationInDays);
            return getString(R.string.freetrial_days, String.valueOf(daysInSubscription)).trim();
        }
        if (durationInYears.equals("0")) {
            // No Years, so use months;
            int monthsInSubscription = Integer.parseInt(durationInYears) * 12 + Integer.parseInt(durationInMonths);
            return getString(R.string.freetrial_months, String.valueOf(monthsInSubscription)).trim();
        }
        return getString(R.string.freetrial_years, String.valueOf(durationInYears)).trim();
    }
}
