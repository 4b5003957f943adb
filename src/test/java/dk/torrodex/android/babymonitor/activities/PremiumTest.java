/*
 * Tests the premium features: the free startup limit on drawer items, the upgrade pager and its
 * purchase button, purchase signature checks, the consume test button, and interstitial ads on
 * stop. Purchases come from a list injected into the billing client, and premium status is read
 * back from the stored payment flag. The injected purchases are cleared before and after every
 * test so that no purchase leaks into another test. Drawer picks go through DrawerTesting, which
 * clicks the navigation item, waits 300 ms and returns the next started activity.
 */
package dk.torrodex.android.babymonitor.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.services.DbHandler;
import dk.torrodex.android.babymonitor.services.Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The startup limit, the upgrade screen and purchase flow, the signature check, consume, ads. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * Rebuilt around each test so that each test reads the stored flags through a new handler.
     */
    private DbHandler mDb;

    @Before
    @After
    public void unpaid() {
        // Clearing the injected purchases makes every test start, and leave, as an unpaid user.
        BillingClient.setTestPurchases(null);
        mDb = new DbHandler(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AudioMonitorSetupActivity setup() {
        AudioMonitorSetupActivity setup = Robolectric.buildActivity(AudioMonitorSetupActivity.class).setup().get();
        idle();
        return setup;
    }

    @Test
    public void afterTwoMonitoringStartsTheDrawerOffersTheUpgradeScreen() {
        // Granting both permissions lets test mode start without a permission prompt, so every
        // click counts as a startup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        AudioMonitorSetupActivity setup = setup();
        setup.findViewById(R.id.startAudioMonitorTestMode).performClick();
        // After one startup the drawer still opens its items directly.
        assertEquals(WebviewActivity.class.getName(), DrawerTesting.pick(setup, R.id.menuBabyFacts).getComponent().getClassName());

        setup.findViewById(R.id.startAudioMonitorTestMode).performClick();
        // The second start brings the counter to 2, the point at which the drawer is expected to
        // withhold items.
        assertEquals(2, mDb.getData(DbHandler.AUDIOMONITOR_STARTUPS, 0));
        // Earlier starts, such as the monitor and the facts page, would otherwise still be queued
        // and hide the fact that the images pick started nothing.
        shadowOf(setup).clearNextStartedActivities();
        assertNull(DrawerTesting.pick(setup, R.id.menuImages));
        TextView snack = setup.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(setup.getString(R.string.premium_toast_upgrade), snack.getText().toString());
        setup.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The snackbar action opens the upgrade screen for a result, so the caller can learn
        // whether the purchase went through.
        assertEquals(UpgradeActivity.class.getName(), shadowOf(setup).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void upgradePagerShowsTheStorePriceAndACancelledPurchaseLeavesTheUserFree() {
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        idle();
        ViewPager pager = upgrade.findViewById(R.id.view_pager);
        // The upgrade pager has two pages, and back on page 2 returns to page 1 instead of
        // leaving.
        assertEquals(2, pager.getAdapter().getCount());
        upgrade.findViewById(R.id.upgradeFragmentNext).performClick();
        assertEquals(1, pager.getCurrentItem());
        upgrade.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        // The description is expected to embed the price the store reports, formatted into the
        // upgrade_description string.
        assertEquals(upgrade.getString(R.string.upgrade_description, "\u20ac2.99"),
                ((TextView) upgrade.findViewById(R.id.upgradeToPremiumTextView)).getText().toString());

        upgrade.findViewById(R.id.upgradeToPremiumButton).performClick();
        idle();
        assertFalse(upgrade.isFinishing());
        // Passing true as the fallback means this assertion cannot pass just because no value is
        // stored.
        assertFalse(mDb.getData(DbHandler.AUDIOMONITOR_PAYMENT_ISPREMIUM, true));
    }

    @Test
    public void aPurchaseSignedWithAnotherKeyIsNotPremium() throws Exception {
        // A freshly generated key pair plays a signer that is unrelated to the app's own key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair foreign = generator.generateKeyPair();
        String json = "{\"productId\":\"premium\",\"purchaseToken\":\"token-1\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(foreign.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        // getEncoded on an RSA public key gives its X.509 form, Base64-encoded here without line
        // breaks to match the signature's encoding.
        String foreignKey = Base64.encodeToString(foreign.getPublic().getEncoded(), Base64.NO_WRAP);

        // The check itself: only the matching key and the untouched data verify.
        assertTrue(Security.verifyPurchase(foreignKey, json, signature));
        // Changing a single character of the signed JSON must break verification, as must an empty
        // signature or a key that cannot be parsed.
        assertFalse(Security.verifyPurchase(foreignKey, json.replace("token-1", "token-2"), signature));
        assertFalse(Security.verifyPurchase(foreignKey, json, ""));
        assertFalse(Security.verifyPurchase("not a key", json, signature));

        // The purchase is well formed but signed with the foreign key, so the app's own check is
        // expected to reject it.
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase(json, signature)));
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        idle();
        upgrade.findViewById(R.id.upgradeToPremiumButton).performClick();
        idle();
        assertFalse(upgrade.isFinishing());
        assertFalse(mDb.getData(DbHandler.AUDIOMONITOR_PAYMENT_ISPREMIUM, true));

        AudioMonitorSetupActivity setup = setup();
        assertFalse(setup.mPremium);
        // A rejected purchase leaves the setup screen free, with the in-app purchase card still
        // visible.
        assertTrue(setup.findViewById(R.id.cardViewInAppPurchase).isShown());
    }

    @Test
    public void consumeClearsTheStoredPremium() {
        // Premium is stored up front so that setup shows the consume test button, which free users
        // are not expected to see.
        mDb.addData(DbHandler.AUDIOMONITOR_PAYMENT_ISPREMIUM, true);
        AudioMonitorSetupActivity setup = setup();
        assertTrue(setup.findViewById(R.id.consumeTestButton).isShown());
        setup.findViewById(R.id.consumeTestButton).performClick();
        idle();
        assertFalse(mDb.getData(DbHandler.AUDIOMONITOR_PAYMENT_ISPREMIUM, true));
    }

    @Test
    public void theInterstitialIsShownOnStopToNonPremiumUsersOnly() {
        // Runs premium first and then free, rebuilding the monitor each time so that the stored
        // flag is read anew.
        for (boolean premium : new boolean[]{true, false}) {
            mDb.addData(DbHandler.AUDIOMONITOR_PAYMENT_ISPREMIUM, premium);
            // Clearing the log keeps a previous round's ad messages from being counted.
            ShadowLog.clear();
            AudioMonitorActivity monitor = Robolectric.buildActivity(AudioMonitorActivity.class).setup().get();
            monitor.findViewById(R.id.stopButton).performClick();
            // Any InterstitialAd log entry counts as an ad shown; there must be none when premium
            // and at least one when free.
            assertEquals(premium, ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        }
    }
}
