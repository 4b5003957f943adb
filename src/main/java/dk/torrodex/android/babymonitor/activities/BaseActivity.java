/*
 * Common base for the app's activities: onCreate fetches the application, opens a DbHandler, reads
 * the startup count from key 150, and creates the handler, migration and payment controller with
 * this activity as billing listener. Subclasses call onCreateNavigationAndToolbar from their
 * onCreate after setContentView to wire the toolbar, drawer and navigation menu.
 * syncNavigationAndToolbar then marks the item and sets the title that subclasses supply through
 * getSelfNavDrawerItem and getToolbarTitle. Drawer taps start other activities after a short
 * delay, gating some of them on accessAllowed and the startup count. Billing callbacks recompute
 * mPremium, store key 142, and report the result through purchaseUpdated.
 */
package dk.torrodex.android.babymonitor.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import dk.torrodex.android.babymonitor.BabyMonitorApplication;
import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.controllers.PaymentController;
import dk.torrodex.android.babymonitor.services.DbHandler;
import dk.torrodex.android.babymonitor.services.Migration;
import dk.torrodex.android.babymonitor.services.MigrationImpl;
import dk.torrodex.android.babymonitor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements PaymentController.BillingUpdatesListener {

    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * With 2, startup counts 0 and 1 still open gated drawer items; from 2 on they need
     * accessAllowed to be true.
     */
    private static final int NO_OF_STARTUPS_FREE = 2;
    protected DrawerLayout mDrawerLayout;
    /**
     * Read from the database in onCreate; this class never increments it.
     */
    public int mNoOfStartups = 0;

    // Handle toggle in actionbar
    private ActionBarDrawerToggle mDrawerToggle;
    // Nav Menu
    private NavigationView mNavigationView;
    // Commun handler for runnable
    private Handler mHandler;
    // Duration of wait
    private final static int NAVDRAWER_LAUNCH_DELAY = 250;

    private Toolbar mToolbar;
    public BabyMonitorApplication app;

    public DbHandler mDbHandler;
    public Migration mMigration;
    private PaymentController mPaymentController;

    // The consume token for the premium sku
    private String mPremiumPurchaseToken = "";
    /**
     * Starts true and only changes once onPurchasesUpdated runs and finds no premium purchase.
     */
    public boolean mPremium = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (BabyMonitorApplication) getApplicationContext();
        // The startup count is read right after this, with 0 as the default when nothing is
        // stored.
        mDbHandler = new DbHandler(this);
        // 150 is the key for the number of app startups
        mNoOfStartups = mDbHandler.getData(150,0);

        mHandler = new Handler();

        mMigration = new MigrationImpl();

        mPaymentController = new PaymentController();
        // This activity is passed both as context and as listener, so the billing callbacks below
        // arrive on this instance.
        mPaymentController.initPaymentController(this,this);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setScreen() {
        //Do nothing, as default
    }

    /**
     * The default highlights the audio setup entry; subclasses override it to mark their own
     * entry.
     */
    protected int getSelfNavDrawerItem() {
        return R.id.menuAudioSetup;
    }

    protected String getToolbarTitle() {
        return "";
    }

    /**
     * Meant for a subclass's onResume so that the checked item and title refresh on return; both
     * targets are null-checked because drawer setup may not have happened.
     */
    public void syncNavigationAndToolbar() {

        if (mNavigationView != null) {
            mNavigationView.setCheckedItem(getSelfNavDrawerItem());
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getToolbarTitle());
        }
    }

    /**
     * This method has to be called from onCreate() on the child.
     *
     * We then have a respected navigationandtoolbar view.
     */
    public void onCreateNavigationAndToolbar(boolean showLeftMenuMainPages) {

        // findViewById only finds the toolbar once the layout is set, so setContentView must come
        // first.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.accent));

        setSupportActionBar(mToolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.action_drawer_open, R.string.action_drawer_close);
        // Registering the toggle as drawer listener lets its indicator follow the drawer opening
        // and closing.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mNavigationView = (NavigationView) findViewById(R.id.navigation);

        if (mNavigationView != null) {

            // Mark the current item once the navigation view has been laid out
            mNavigationView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // The listener removes itself on the first layout pass so the item is checked
                // once; the SDK branch picks the removal method available on that platform level.
                @SuppressLint("ObsoleteSdkInt")
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mNavigationView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mNavigationView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    //Update the selected item
                    mNavigationView.setCheckedItem(getSelfNavDrawerItem());
                }
            });

            mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {

                    // itemId is captured as final so the delayed runnable can read it after this
                    // callback has returned.
                    final int itemId = menuItem.getItemId();

                    // Close navigation drawer when selected
                    mDrawerLayout.closeDrawers();

                    // Show the selected activity on the navigation
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Runs 250 ms (NAVDRAWER_LAUNCH_DELAY) after the tap, so the drawer
                            // starts closing before the next activity appears.
                            switch(itemId) {

                                case R.id.menuAudioSetup:
                                {

                                    Intent audiosessionIntent = new Intent(BaseActivity.this, AudioMonitorSetupActivity.class);
                                    // NEW_TASK with CLEAR_TASK clears the back stack, so the setup
                                    // screen becomes the only activity; finish() also ends this
                                    // one.
                                    audiosessionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(audiosessionIntent);
                                    finish();
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                }
                                break;

                                case R.id.menuBabyFacts:
                                {

                                    // An item is blocked only when accessAllowed is false and at
                                    // least 2 startups are counted; for example, false with
                                    // mNoOfStartups of 1 still opens the page. The same check
                                    // guards logging, settings and images.
                                    if (!accessAllowed() && mNoOfStartups >= NO_OF_STARTUPS_FREE) {
                                        showSnackMessage(getString(R.string.premium_toast_upgrade));
                                    } else {
                                        Intent webIntent = new Intent(BaseActivity.this, WebviewActivity.class);
                                        webIntent.putExtra("URL", getString(R.string.url_fact));
                                        startActivity(webIntent);
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    }

                                }
                                    break;

                                case R.id.menuLogging: {
                                    if (!accessAllowed() && mNoOfStartups >= NO_OF_STARTUPS_FREE) {
                                        showSnackMessage(getString(R.string.premium_toast_upgrade));
                                    } else {
                                        Intent homeActivityIntent = new Intent(BaseActivity.this, AudioSessionListActivity.class);
                                        startActivity(homeActivityIntent);
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    }
                                }
                                    break;

                                case R.id.menuSettings: {

                                    if (!accessAllowed() && mNoOfStartups >= NO_OF_STARTUPS_FREE) {
                                        showSnackMessage(getString(R.string.premium_toast_upgrade));
                                    } else {
                                        Intent settingsIntent = new Intent(BaseActivity.this, SettingsActivity.class);
                                        startActivity(settingsIntent);
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    }
                                }
                                break;

                                case R.id.menuImages: {
                                    if (!accessAllowed() && mNoOfStartups >= NO_OF_STARTUPS_FREE) {
                                        showSnackMessage(getString(R.string.premium_toast_upgrade));
                                    } else {
                                        Intent webIntent = new Intent(BaseActivity.this, WebviewActivity.class);
                                        // Every #uniquekey# in the link template is replaced with
                                        // this device's key before the web view opens.
                                        webIntent.putExtra("URL", getString(R.string.url_image_generic_link)
                                                .replaceAll("#uniquekey#", Utils.getUniqueKey(BaseActivity.this)));
                                        startActivity(webIntent);
                                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                    }
                                }
                                break;

                                default:
                                    //Do nothing
                                    break;
                            }

                        }
                    }, NAVDRAWER_LAUNCH_DELAY);

                    // Returning false leaves the tapped item unchecked by NavigationView; the
                    // checked state comes only from setCheckedItem.
                    return false;
                }//End onNavigationDrawerItemSelected
            });

            // Home-as-up gives the toggle its slot on the toolbar, and the app icon stays hidden.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(false);

            // true shows the hamburger; false leaves the up arrow, whose home press finishes the
            // activity in onOptionsItemSelected.
            if (showLeftMenuMainPages) {
                mDrawerToggle.setDrawerIndicatorEnabled(true);
            } else {
                mDrawerToggle.setDrawerIndicatorEnabled(false);
            }

            mNavigationView.getMenu();
            mDrawerToggle.syncState();

        } else {
            // Without a navigation view the toggle is still created but disabled, so home acts as
            // a back arrow.
            Log.e(TAG, "NO Navigation view found");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            mDrawerToggle.setDrawerIndicatorEnabled(false);
        }

    }

    /**
     * synchronize the drawer sate. This is used to update the menu state.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        // Syncing after restore makes the indicator match the drawer's restored open or closed
        // state.
        super.onPostCreate(savedInstanceState);

        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // When the indicator is enabled, the toggle takes the home click to open or close the
        // drawer; otherwise home falls through and finishes the activity.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void showToast(String message) {
        showToast(message,Toast.LENGTH_SHORT);
    }

    public void showToast(String message, int duration) {
        Toast toast = Toast.makeText(this, message, duration);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    public void showSnackMessage(String message) {
        // The layout must contain coordinatorLayout; the snackbar's action button starts
        // initiateUpgradeFlow.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), message, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.premium_snack_action_button, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initiateUpgradeFlow();
            }
        });


        snackbar.show();
    }

    /**
     * Implementation of payment
     */

    public void consumePremium() {
        // Uses the last stored token, which is an empty string until a premium purchase has been
        // seen in onPurchasesUpdated.
        mPaymentController.consumeAsync(mPremiumPurchaseToken);
    }

    public void initiateUpgradeFlow() {
    }


    @Override
    public void onBillingClientSetupFinished() {
        // Once billing is connected, querying purchases leads to onPurchasesUpdated.
        mPaymentController.queryPurchases();
        Log.e(TAG, "BM: onBillingClientSetupFinished");
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        Log.e(TAG, "BM: OnPurchaseUpdated " + purchases);

        // Check if we have premium
        List<String> skuList = new ArrayList<> ();
        skuList.add("premium");

        // Reset before the scan, so premium is true only if this list holds the "premium" SKU; an
        // empty list ends with purchaseUpdated(false).
        mPremium = false;
        // query for the SKU details
        mPaymentController.querySkuDetailsAsync(skuList);


        for (Purchase purchase : purchases) {
            // When every a purchase is updated, we have to check for skus changes
            String sku = purchase.getSku();
            switch (sku) {
                // Apart from onConsumeFinished, this is the only place that writes key 142, and it
                // also keeps the token for consumePremium.
                case "premium":
                    //bought the premium upgrade!
                    mPremium = true;
                    // 142 is the key for premium access
                    mDbHandler.addData(142, true);
                    mPremiumPurchaseToken = purchase.getPurchaseToken();
                    break;

            }
        }


        // Called once per update, after every purchase has been checked.
        purchaseUpdated(mPremium);

    }

    @Override
    public void onSkuDetails(List<SkuDetails> skuDetails) {

        Log.e(TAG, "BM: onSkuDetails: " + skuDetails);
    }

    @Override
    public void onConsumeFinished(String token, int result) {
        // After a consume, key 142 is set false whatever the result code, and purchases are
        // queried again so mPremium is recomputed.
        mPaymentController.queryPurchases();
        mDbHandler.addData(142, false);
    }


    /**
     * Abstract methods
     */

    public abstract void purchaseUpdated(boolean premium);

    /**
     * The default allows every item; subclasses override it to enable the startup-count gating in
     * the drawer.
     */
    public boolean accessAllowed() {
        //Default true
        return true;
    }
}
