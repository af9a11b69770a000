/*
 * Shows the subscription offer screen: a thumbnail slideshow, the monthly price read from the
 * billing service, and buttons to buy, restore, or open policy pages behind a parental check.
 * onStart loads the SKU details off the UI thread, then either shows the price or leaves the
 * screen. startPurchase launches the buy flow with a random payload, which onActivityResult checks
 * before it records the payment. The remote-config value monthly_subscription_ID picks which of
 * two subscription ids is both priced and bought. When the screen is destroyed, its arguments
 * decide whether a game, video or ad break is resumed or dismissed.
 */
package br.com.belvizo.babidiboo.fragments;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.browser.customtabs.CustomTabsIntent;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.ZUApplication;
import br.com.belvizo.babidiboo.activities.MainActivity;
import br.com.belvizo.babidiboo.session.SubscriptionManager;
import br.com.belvizo.babidiboo.support.AnalyticsEvents;
import br.com.belvizo.babidiboo.support.purchase.BillingManager;
import br.com.belvizo.babidiboo.support.purchase.MicrosValue;
import br.com.belvizo.babidiboo.support.purchase.SubscriptionSync;
import br.com.belvizo.babidiboo.tv.TV2Activity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopFragment extends Fragment {
  private ImageSwitcher thumbSwitcher;
  /**
   * Drawable ids cycled by the slideshow; set in onCreateView and always indexed modulo its
   * length.
   */
  private int[] thumbnails;
  /**
   * Position of the next slideshow image; the factory resets it to 1 because the first image is
   * already on screen.
   */
  private int thumbIndex;
  /**
   * Display price text from the last parsed SKU entry, used by showPrice.
   */
  private String price;
  /**
   * Written on the background thread and read in onPostExecute. It is set true only when the
   * service answers with code 0 and exactly one detail per requested id.
   */
  private boolean skuLoaded;
  /**
   * Created in the first onResume and reused afterwards; onPause only removes the pending tick.
   */
  private Handler slideshowHandler;

  private Runnable slideshowRunnable;

  private TextView subscribeButton;
  /**
   * Random 36-character token sent with the buy intent. onActivityResult accepts purchase data
   * only when its developerPayload equals this value.
   */
  private String payload;
  /**
   * Micros amount and currency from the SKU details, passed to the analytics event once a purchase
   * succeeds.
   */
  private MicrosValue priceInfo;

  /**
   * Runs loadSkuDetails off the UI thread because getSkuDetails returns its Bundle synchronously,
   * then updates the UI from onPostExecute.
   */
  private class SkuLoadTask extends AsyncTask<Void, Void, Void> {
    /**
     * Runs on the UI thread before {@link #doInBackground}.
     *
     * @see #onPostExecute
     * @see #doInBackground
     */
    @Override
    protected void onPreExecute() {
    }

    /**
     * Override this method to perform a computation on a background thread. The
     * specified parameters are the parameters passed to {@link #execute}
     * by the caller of this task.
     * <p>
     * This method can call {@link #publishProgress} to publish updates
     * on the UI thread.
     *
     * @param params The parameters of the task.
     * @return A result, defined by the subclass of this task.
     * @see #onPreExecute()
     * @see #onPostExecute
     * @see #publishProgress
     */
    @Override
    protected Void doInBackground(Void... params) {
      loadSkuDetails();
      return null;
    }

    /**
     * <p>Runs on the UI thread after {@link #doInBackground}. The
     * specified result is the value returned by {@link #doInBackground}.</p>
     * <p>
     * <p>This method won't be invoked if the task was cancelled.</p>
     *
     * @param nothing The result of the operation computed by {@link #doInBackground}.
     * @see #onPreExecute
     * @see #doInBackground

     */
    @Override
    protected void onPostExecute(Void nothing) {
      // isAdded skips all UI work if the fragment left its activity while the query ran. If the
      // SKU failed to load, the shop closes itself instead of showing a price.
      if (isAdded()) {
        if (skuLoaded)
          showPrice();
        else {
          // The catch keeps any failure here, such as a missing view after the pop, from escaping
          // the callback.
          try {
            getActivity().getSupportFragmentManager().popBackStack();
            getView().findViewById(R.id.loading).setVisibility(View.GONE);
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Restore runs only through ParentalDialogFragment, which receives a RestoreRunnable. It is
   * shown with the framework FragmentManager because it is an android.app.DialogFragment.
   */
  private View.OnClickListener restoreClickListener() {
    return view -> {
      DialogFragment dlgAlert = new ParentalDialogFragment(
              new RestoreRunnable(this));
      dlgAlert.setCancelable(true);
      dlgAlert.show(getActivity().getFragmentManager(), "parentalControl");
    };
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 1001 is the request code startPurchase passes to startIntentSenderForResult. A null intent
    // carries no result, so nothing changes.
    if (requestCode == 1001) {
      if (data == null)
        return;

      String purchaseData =
              data.getStringExtra("INAPP_PURCHASE_DATA");
      // A missing RESPONSE_CODE defaults to 0, so it is handled like success and the purchase data
      // is parsed.
      int purchaseResult = data.getIntExtra("RESPONSE_CODE", 0);

      // Same handling as code 7 in startPurchase: the chosen subscription id is activated locally
      // and the shop closes without reading purchase data.
      if (purchaseResult == 7) {
        String id = getSubscriptionId();
        SubscriptionManager.getInstance().activate(id);
        getActivity().getSupportFragmentManager().popBackStack();
      }
      else if (purchaseResult == 0) {
        try {
          JSONObject purchaseDataObject =
                  new JSONObject(purchaseData);
          String productId = purchaseDataObject.getString("productId");
          String developerPayload = purchaseDataObject.getString("developerPayload");

          // On a payload mismatch the result is ignored, so only the purchase started from this
          // fragment's last startPurchase is recorded.
          if (developerPayload.equals(payload)) {
            int state = purchaseDataObject.getInt("purchaseState");
            long time = purchaseDataObject.getLong("purchaseTime");
            // State 0 records the payment with its purchase time and, for a signed-in Firebase
            // user, saves the subscription through SubscriptionSync. Any other state deactivates
            // that product.
            if (state == 0 /*purchased*/) {
              AnalyticsEvents.logEventWithCallback(productId, priceInfo);
              SubscriptionManager.getInstance().recordPayment(productId,
                                                time);

              if (FirebaseAuth.getInstance().getCurrentUser() != null)
                SubscriptionSync.getInstance().saveSubscription(
                        SubscriptionManager.getInstance().getSubscription(productId));
            }
            else
              SubscriptionManager.getInstance().deactivate(productId);

            // The shop closes whether the product was recorded or deactivated; the catch covers
            // the fragment having no activity by then.
            try {
              getActivity().getSupportFragmentManager().popBackStack();
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = ZUApplication.isTelevision ? inflater.inflate(
            R.layout.fragment_shop_tv, container, false) :
                        inflater.inflate(R.layout.fragment_shop, container, false);

    // Kept as a field because showPrice fills in its text and onStart focuses it on television.
    subscribeButton = view.findViewById(R.id.sh_button);
    subscribeButton.setOnClickListener((v) -> {
      startPurchase();
    });

    view.findViewById(R.id.shRestore).setOnClickListener(
            restoreClickListener());

    view.findViewById(R.id.shPrivacy).setOnClickListener(
            createLinkListener("http://www.kidstv.example/politica-de-privacidade/"));

    view.findViewById(R.id.shTerms).setOnClickListener(
            createLinkListener("http://www.kidstv.example/termo-de-uso/"));

        // Five channel thumbnails, shown by the slideshow in this order.
        thumbnails = new int[] {
                R.drawable.sh_th_channel1,
                R.drawable.sh_th_channel2,
                R.drawable.sh_th_channel3,
                R.drawable.sh_th_channel4,
                R.drawable.sh_th_channel5
        };

    thumbSwitcher = view.findViewById(R.id.sh_thumb);
    // The factory runs for each view the switcher creates. Each run shows the first thumbnail and
    // sets thumbIndex to 1, so the slideshow continues with the second.
    thumbSwitcher.setFactory(() -> {
      ImageView myView = new ImageView(getActivity());
      myView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      myView.setLayoutParams(new ImageSwitcher.LayoutParams(
              FrameLayout.LayoutParams.WRAP_CONTENT,
              FrameLayout.LayoutParams.WRAP_CONTENT));
      myView.setImageResource(thumbnails[0]);

        thumbIndex = 1;

      return myView;
    }); // Set up the ImageSwitcher

    // Set up in/out animations
    Animation in_anim = AnimationUtils.loadAnimation(getActivity(),
            R.anim.slide_in_right);
    Animation out_anim = AnimationUtils.loadAnimation(getActivity(),
            R.anim.slide_out_left);

    // Apply the animations
    thumbSwitcher.setInAnimation(in_anim);
    thumbSwitcher.setOutAnimation(out_anim);

    return view;
  }

  @Override
  public void onDestroy() {
    // A paused game timer takes priority over video. Video resumes on whichever of the two
    // activity types hosts the shop.
    if (getArguments().getBoolean("isGamePlaying", false)) {
      ((MainActivity) getActivity()).gameController.resumeTimer();
    }
    else if (getArguments().getBoolean("shouldResumeVideo", false)) {
      if (getActivity() instanceof MainActivity)
        ((MainActivity) getActivity()).playbackController.play();
      else if (getActivity() instanceof TV2Activity)
        ((TV2Activity) getActivity()).playbackController.play();
    }

    // Checked independently of the branch above: an ad break that opened the shop is dismissed
    // through the fragment tagged adBreak, and any failure is only logged.
    if (getArguments().getBoolean("isFromAdBreak", false)) {

      try {
        ((AdBreakFragment) getFragmentManager().findFragmentByTag("adBreak")).dismissAdBreak();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    if (slideshowHandler != null) {
      // Stops the slideshow while paused; the handler and runnable stay for onResume to post
      // again.
      slideshowHandler.removeCallbacks(slideshowRunnable);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // The runnable reposts itself every 2000 ms, so it is built only once; each onResume starts
    // the cycle again.
    if (slideshowHandler == null) {
      slideshowHandler = new Handler();
      slideshowRunnable = new Runnable() {
        @Override
        public void run() {
          // Example: thumbIndex 6 gives 6 % 5 = 1, so the second image shows at the start of the
          // second cycle.
          thumbSwitcher.setImageResource(thumbnails[thumbIndex %
                  thumbnails.length]);
          thumbIndex +=1;
          slideshowHandler.postDelayed(this, 2000);
        }
      };
    }
    slideshowHandler.postDelayed(slideshowRunnable, 2000);
  }

  @Override
  public void onStart() {
    super.onStart();
    // A new task on every start re-reads the price; its onPostExecute may pop the shop if the SKU
    // cannot be loaded.
    new SkuLoadTask().execute();
    // On television the buy button takes focus so the remote can press it directly.
    if (ZUApplication.isTelevision)
      subscribeButton.requestFocus();
  }

  /**
   * Returns the .1 id only when remote config names it exactly; any other value yields the .2 id.
   */
  public static String getSubscriptionId() {
    if (FirebaseRemoteConfig.getInstance().getString("monthly_subscription_ID")
            .equals("br.com.belvizo.babidiboo.sub.30.1"))
      return "br.com.belvizo.babidiboo.sub.30.1";
    else return "br.com.belvizo.babidiboo.sub.30.2";
  }

  /**
   * Runs on SkuLoadTask's background thread and reports only through skuLoaded, price and
   * priceInfo. The id choice repeats getSubscriptionId, so the SKU that is priced matches the one
   * that is bought.
   */
  protected void loadSkuDetails() {
    ArrayList<String> skuList = new ArrayList<>();

    if (FirebaseRemoteConfig.getInstance().getString("monthly_subscription_ID")
            .equals("br.com.belvizo.babidiboo.sub.30.1"))
      skuList.add("br.com.belvizo.babidiboo.sub.30.1");
    else
      skuList.add("br.com.belvizo.babidiboo.sub.30.2");

    Bundle querySkus = new Bundle();
    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
    try {
      // API version 3 and item type "subs" match the values startPurchase passes to getBuyIntent.
      Bundle skuDetails =
              BillingManager.getInstance().service.getSkuDetails(
                      3, getActivity().getPackageName(), "subs",
                      querySkus);
      int response = skuDetails.getInt("RESPONSE_CODE");
      // A non-zero response leaves skuLoaded unchanged, keeping its value from an earlier start,
      // or false on the first.
      if (response == 0) {
        ArrayList<String> responseList =
                skuDetails.getStringArrayList("DETAILS_LIST");
        // One id is requested, so success means exactly one entry comes back; an empty list counts
        // as a failed load.
        if (responseList.size() == skuList.size()) {
          skuLoaded = true;
          parseSkuDetails(responseList);
        }
        else
          skuLoaded = false;
      }
    }
    catch (Exception e) {
      skuLoaded = false;
      e.printStackTrace();
    }
  }

  protected void startPurchase() {
    try {
      String id = getSubscriptionId();
      String packageName = getActivity().getPackageName();
      // A fresh payload is made for each attempt, replacing the one onActivityResult compares
      // against.
      payload = BillingManager.getInstance().randomString(36);
      Bundle buyIntentBundle =
              BillingManager.getInstance().service.getBuyIntent(3, packageName,
                                                               id, "subs",
                                                               payload);
      int response = buyIntentBundle.getInt("RESPONSE_CODE");
      switch (response) {
      // The billing UI takes over here, and its result returns to onActivityResult with request
      // code 1001. The three zeros are the flags mask, flag values and extra flags.
      case 0:
        PendingIntent pendingIntent =
                buyIntentBundle.getParcelable("BUY_INTENT");
        startIntentSenderForResult(
                pendingIntent.getIntentSender(), 1001,
                new Intent(), Integer.valueOf(0),
                Integer.valueOf(0), Integer.valueOf(0), null);
        break;
      // The subscription is activated locally and the shop closes without starting a purchase.
      case 7:
        SubscriptionManager.getInstance().activate(id);
        getActivity().getSupportFragmentManager().popBackStack();
        break;
      // Code 6 shows a plain error dialog. Any other code is ignored and the shop stays open.
      case 6:
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(getActivity());
        alertDialogBuilder
                .setMessage("BILLING_RESPONSE_RESULT_ERROR");
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        break;
      default:
        break;
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Each link opens only after the parental check passes. It opens in a Custom Tab with a black
   * toolbar and the default share item.
   */
  private View.OnClickListener createLinkListener(String linkUrl) {
    return view -> {
      final DialogFragment dlgAlert =
              new ParentalDialogFragment(() -> {
                CustomTabsIntent.Builder intentBuilder =
                        new CustomTabsIntent.Builder();
                intentBuilder.setToolbarColor(getResources().getColor(R.color.black));
                intentBuilder.addDefaultShareMenuItem();
                CustomTabsIntent customTabsIntent =
                        intentBuilder.build();

                customTabsIntent.launchUrl(getActivity(),
                                              Uri.parse(linkUrl));
              });

      dlgAlert.setCancelable(true);
      dlgAlert.show(getActivity().getFragmentManager(), "parentalControl");
    };
  }

  /**
   * Called only from onPostExecute after a successful load: price fills the apenasmes format
   * string, and the loading indicator is hidden.
   */
  protected void showPrice() {
    subscribeButton.setText(getString(R.string.apenasmes,
            price));
    subscribeButton.setVisibility(View.VISIBLE);
    getView().findViewById(R.id.loading).setVisibility(View.GONE);
  }

  /**
   * Each entry overwrites price and priceInfo, so with several entries the last one wins. A
   * malformed entry is logged and skipped, and the earlier values stay. The subscription period is
   * stored per SKU in SubscriptionManager.
   */
  protected void parseSkuDetails(ArrayList<String> responseList) {
    for (String thisResponse : responseList) {
      JSONObject object;
      try {
        object = new JSONObject(thisResponse);
        String sku = object.getString("productId");
        String price = object.getString("price");
        int priceMicros = object.getInt("price_amount_micros");
        String currency = object.getString("price_currency_code");
        String freq =
                object.getString("subscriptionPeriod");
        SubscriptionManager.getInstance().setSubscriptionPeriod(sku, freq);
        priceInfo = new MicrosValue(priceMicros,
                                    currency);
        this.price = price;
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

}
