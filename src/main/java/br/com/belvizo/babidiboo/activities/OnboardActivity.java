/*
 * Chooses at launch between the home screen and the onboarding pager, and runs the pager when it
 * is shown. A remembered "seenOnboard" flag sends the user straight to TV2Activity or
 * MainActivity, unless the intent asks for a page. Otherwise the activity binds BillingManager
 * until onDestroy and plays one voice clip per page. In onActivityResult it loads the
 * subscription's details into SubscriptionManager and priceInfo before the fragments see the
 * result. pager stays null on the redirect path, and onResume, onPause and onDestroy use that as
 * their flag.
 */
package br.com.belvizo.babidiboo.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import br.com.belvizo.babidiboo.R;
import br.com.belvizo.babidiboo.ZUApplication;
import br.com.belvizo.babidiboo.adapters.SectionsPagerAdapter;
import br.com.belvizo.babidiboo.fragments.OnboardFragment;
import br.com.belvizo.babidiboo.fragments.ShopFragment;
import br.com.belvizo.babidiboo.session.SubscriptionManager;
import br.com.belvizo.babidiboo.support.SoundManager;
import br.com.belvizo.babidiboo.support.purchase.BillingManager;
import br.com.belvizo.babidiboo.support.purchase.MicrosValue;
import br.com.belvizo.babidiboo.tv.TV2Activity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Activity inicial: abre a tela principal se o onboarding já foi visto, senão mostra o onboarding
 */
public class OnboardActivity extends BaseActivity {

    public static int onboardStep;

    /**
     * Áudio de cada página (posição em SoundManager.loadVoiceSounds)
     */
    private static final int[] pageVoices = {0, 1, 3};

    /**
     * Null after the redirect, because onCreate returns before assigning it. The lifecycle methods
     * test it instead of keeping a separate flag.
     */
    public ViewPager pager;
    /**
     * Filled by loadSkuDetails. If the details list has several entries, the last one wins; if the
     * query fails, the earlier value stays.
     */
    public MicrosValue priceInfo;
    private SectionsPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onboarding já visto: vai direto para a tela principal, salvo quando pedem uma página (saída da conta)
        if (!getIntent().hasExtra("page") && getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("seenOnboard", false)) {
            // ZUApplication.isTelevision picks the TV home over the phone home.
            startActivity(new Intent(this, ZUApplication.isTelevision ? TV2Activity.class : MainActivity.class));
            // Finishing keeps this activity out of the back stack, so Back on the home screen does
            // not return here.
            finish();
            // Returning before setContentView leaves pager null and skips the billing bind, which
            // onDestroy relies on when it skips the unbind.
            return;
        }

        setContentView(R.layout.activity_onboard);

        // a página de assinatura pede a compra ao serviço de billing
        BillingManager.getInstance().bind(this);

        // The adapter is built on the support fragment manager. getCachedFragment later returns
        // the pages it has created.
        adapter = new SectionsPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.onPager);
        pager.setAdapter(adapter);
        // The "page" extra defaults to 0. pageVoices has three entries, so any page above 2 would
        // index past it in onPageSelected and onResume.
        pager.setCurrentItem(getIntent().getIntExtra("page", 0));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The position maps to a clip index; for example, page 2 plays pageVoices[2],
                // which is 3.
                SoundManager.getInstance().playVoice(pageVoices[position]);
                ((OnboardFragment) adapter.getCachedFragment(position)).requestPageFocus(position);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // sem pager a activity já terminou e o onboarding não é mostrado
        if (pager != null) {
            // Music and the current page's clip restart on every resume, so coming back from the
            // store or the Play Services dialog repeats the page's voice.
            SoundManager.getInstance().playMusic();
            SoundManager.getInstance().playVoice(pageVoices[pager.getCurrentItem()]);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pager != null) {
            // Fades the music out rather than stopping it, and only when the onboarding is
            // actually shown.
            SoundManager.getInstance().fadeOutMusic();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pager != null) {
            // Matches the bind in onCreate, which ran only when pager was assigned.
            BillingManager.getInstance().unbind(this);
        }
    }

    /**
     * Antes de a página de assinatura tratar a compra, carrega os detalhes do plano que ela vende
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for every request code and result, including the 9000 from checkPlayServices. It
        // calls the billing service synchronously on the main thread.
        loadSkuDetails();
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadSkuDetails() {
        // o mesmo plano que a página de assinatura escolhe pelo "monthly_subscription_ID"
        ArrayList<String> skuList = new ArrayList<>();
        // A single id, so the details list normally holds one entry.
        skuList.add(ShopFragment.getSubscriptionId());

        Bundle querySkus = new Bundle();
        // "ITEM_ID_LIST" is the bundle key that getSkuDetails in version 3 of the Play billing
        // AIDL reads the ids from.
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        try {
            // API version 3, item type "subs". If service is null, or any later step throws, the
            // catch below only prints the trace and priceInfo keeps its old value.
            Bundle skuDetails = BillingManager.getInstance().service.getSkuDetails(3, getPackageName(), "subs", querySkus);
            // 0 is the OK response code of the billing API; any other code leaves both the period
            // and the price untouched.
            if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                for (String thisResponse : skuDetails.getStringArrayList("DETAILS_LIST")) {
                    JSONObject object = new JSONObject(thisResponse);
                    // Stores the period per product id, so SubscriptionManager can look it up by
                    // the same id.
                    SubscriptionManager.getInstance().setSubscriptionPeriod(object.getString("productId"), object.getString("subscriptionPeriod"));
                    // price_amount_micros is the price times one million; for example, 4.99 in the
                    // given currency arrives as 4990000.
                    priceInfo = new MicrosValue(object.getInt("price_amount_micros"), object.getString("price_currency_code"));
                }
            }
        } catch (Exception e) {
            // Failures end here silently for the user; the fragment handling the result sees
            // whatever priceInfo already held.
            e.printStackTrace();
        }
    }

    /**
     * Verifica se o Google Play Services está disponível
     */
    public boolean isReady() {
        // Can show the error dialog or finish this activity as a side effect, so call it only
        // where that is acceptable.
        return checkPlayServices();
    }
}
