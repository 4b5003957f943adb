/*
 * Presents the premium upgrade as a two-page ViewPager and runs the purchase through
 * PaymentController. Each resume initialises billing with this activity as listener. When setup
 * finishes, purchases are queried and onPurchasesUpdated stores whether a "premium" purchase
 * exists. A premium user gets RESULT_OK and the screen closes. Otherwise the "premium" SKU details
 * are requested, and onSkuDetails writes the price into the description text. The upgrade button
 * starts the purchase flow, and back or previous navigation moves between the pages.
 */
package dk.torrodex.android.babymonitor.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.adapters.UpgradeAdapter;
import dk.torrodex.android.babymonitor.controllers.PaymentController;
import dk.torrodex.android.babymonitor.fragments.DialogConfirmFragment;
import dk.torrodex.android.babymonitor.fragments.UpgradeFragment;
import dk.torrodex.android.babymonitor.models.DialogConfirmSetting;
import dk.torrodex.android.babymonitor.models.UpgradeSettings;
import dk.torrodex.android.babymonitor.services.Analytics;
import dk.torrodex.android.babymonitor.services.AnalyticsImpl;
import dk.torrodex.android.babymonitor.services.DbHandler;
import dk.torrodex.android.babymonitor.view.PageControl;

import java.util.ArrayList;
import java.util.List;

public class UpgradeActivity extends AppCompatActivity implements UpgradeFragment.UpgradeFragmentListener, PaymentController.BillingUpdatesListener, DialogConfirmFragment.OnConfirmDialogListener {

    private static final String TAG = IntroductionActivity.class.getSimpleName();
    private static final String TAG_DIALOG_CONFIRM_FRAGMENT = "TAG_DIALOG_CONFIRM_FRAGMENT";

    private static final long DELAY_BACKBUTTON = 4000;

    /**
     * Step ids given to each page through addView and reported back by the fragments in
     * onUpgradeFragmentNext.
     */
    public static final int UPGRADE_1 = 1;
    public static final int UPGRADE_2 = 2;

    private UpgradeAdapter mUpgradeAdapter;
    private ViewPager mViewPager;
    private PageControl mPageControl;
    private Handler mPageControlHandlerHack;
    private Runnable mPageControlRunnableHack;
    private DbHandler mDbHandler;
    private CardView mUpgradeCardview;

    private Button mUpgradeToPremiumButton;
    private long mBackButtonTimestamp = 0;

    private PaymentController mPaymentController;
    private TextView mPriceTextView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics analytics = new AnalyticsImpl();
        analytics.init(this, getString(R.string.analytics_id));
        analytics.logEvent(this, "Show upgrade activity");

        setContentView(R.layout.activity_upgrade);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        UpgradeSettings upgradeSettings = new UpgradeSettings();
        mDbHandler = new DbHandler(this);

        upgradeSettings.addView(getString(R.string.upgradefragment_step1_title), getString(R.string.upgradefragment_step1_description), UPGRADE_1, R.drawable.unlock, -1, false, false, true, null, null);
        upgradeSettings.addView(getString(R.string.upgradefragment_step2_title), getString(R.string.upgradefragment_step2_description), UPGRADE_2, R.drawable.addfree, -1, true, false, false, null, null);


        mPageControl = (PageControl) findViewById(R.id.featuretourPageControl);
        mUpgradeAdapter = new UpgradeAdapter(getSupportFragmentManager(), upgradeSettings);
        mViewPager.setAdapter(mUpgradeAdapter);

        mPageControlHandlerHack = new Handler();
        mPageControlRunnableHack = new Runnable() {
            @Override
            public void run() {
                if (mPageControl != null) {
                    mPageControl.requestLayout();
                }
            }
        };

        mPageControlHandlerHack.postDelayed(mPageControlRunnableHack, 300);


            // Created once per activity instance, but only connected to billing in onResume, so no
            // purchase query runs before the first resume.
            mPaymentController = new PaymentController();



        mPriceTextView = (TextView) findViewById(R.id.upgradeToPremiumTextView);

        // Onclick start payment flow
        mUpgradeToPremiumButton = (Button) findViewById(R.id.upgradeToPremiumButton);
        mUpgradeToPremiumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPaymentController.initiatePurchaseFlow("premium", UpgradeActivity.this);
            }
        });

        mUpgradeCardview = (CardView) findViewById(R.id.cardViewUpgrade);
        // The color string is ARGB, so the card is drawn in translucent white; zero elevation also
        // removes its shadow.
        mUpgradeCardview.setCardBackgroundColor(Color.parseColor("#99ffffff"));
        mUpgradeCardview.setCardElevation(0.0f);
    }

    @Override
    public void onResume() {
        super.onResume();

        mViewPager.setVisibility(View.VISIBLE);

        // Billing results arrive asynchronously through the BillingUpdatesListener callbacks
        // below, starting with onBillingClientSetupFinished.
        mPaymentController.initPaymentController(this, this);
    }


    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onBackPressed() {
        int currentItem = mViewPager.getCurrentItem();

        // Back on the first page closes the screen, on the second page returns to the first, and
        // on any other page does nothing.
        if(currentItem == 0) finish();
        else if(currentItem == 1) mViewPager.setCurrentItem(0, true);
    }

    private void showToast(String text, int duration) {
        Toast toast = Toast.makeText(this, text, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Posts through runOnUiThread so that callers on a billing or other background thread can show
     * the dialog; on the UI thread it runs at once.
     */
    private void showConfirmDialog(final int alertServiceId, final String headline, final String text, final boolean closeActivityOnClose)
    {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogConfirmFragment dialogConfirm = DialogConfirmFragment.newInstance(new DialogConfirmSetting(headline, text, alertServiceId, closeActivityOnClose));
                    dialogConfirm.show(getSupportFragmentManager(), TAG_DIALOG_CONFIRM_FRAGMENT);
                }
            });


    }

    @Override
    public void onConfirmClosed(boolean closeActivityOnClose, int alertServiceId) {
        finish();
    }

    @Override
    public void onUpgradeFragmentNext(int upgradefragmentStep) {
        if(upgradefragmentStep == UPGRADE_1)
            mViewPager.setCurrentItem(1, true);
        else if(upgradefragmentStep == UPGRADE_2)
            mViewPager.setCurrentItem(2, true);
        else
            mViewPager.setCurrentItem(0, true);
    }

    @Override
    public void onUpgradeFragmentPrevious(int upgradefragmentStep) {
        int currentItem = mViewPager.getCurrentItem();

        if(currentItem == 1) mViewPager.setCurrentItem(0, true);
        else if(currentItem == 2) mViewPager.setCurrentItem(1, true);
    }

    @Override
    public void onBillingClientSetupFinished() {
        mPaymentController.queryPurchases();
    }

    @Override
    public void onConsumeFinished(String token, int result) {

    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        Log.e(TAG, "BM Purchases updated: " + purchases);

        boolean isPremium = false;

        // Any purchase whose SKU equals "premium", ignoring case, marks the user premium; an empty
        // list leaves it false.
        for (Purchase purchase : purchases) {
            // Process the result.
            String szSKU = purchase.getSku();
            if (szSKU.equalsIgnoreCase("premium")) isPremium = true;
        }

        // The stored flag is overwritten on every update, so it is also set back to false when no
        // premium purchase is found.
        mDbHandler.addData(142, isPremium);

        if(!isPremium)
        {
            List<String> skuList = new ArrayList<> ();
            skuList.add("premium");
            // The SKU query is only needed to show a price to a user who has not bought premium
            // yet; the result comes back in onSkuDetails.
            mPaymentController.querySkuDetailsAsync(skuList);
        }
        else
        {
            Log.e(TAG, "BM: Premium user");
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onSkuDetails(List<SkuDetails> skuDetails) {
        Log.e(TAG, "BM onSkuDetails: " + skuDetails);

        for (SkuDetails details : skuDetails) {
            // Process the result.
            String szSKU = details.getSku();
            if (szSKU.equalsIgnoreCase("premium"))
            {
                // The upgrade_description format string receives the store's formatted price; if
                // no "premium" SKU is returned, the text stays unchanged.
                mPriceTextView.setText(getString(R.string.upgrade_description, details.getPrice()));
            }
        }
    }
}
