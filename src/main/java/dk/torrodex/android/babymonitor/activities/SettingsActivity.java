/*
 * Hosts the settings fragment under the shared toolbar and navigation from BaseActivity, and makes
 * sure the "audiomonitor_allowmuting" option has the Do Not Disturb access it needs. On Android M
 * and later, the access is checked in two places: at creation if the option is already stored as
 * on, and whenever the fragment reports that the option has changed. When access is missing, a
 * confirm dialog is shown with the DIALOG_ID_MUTE id. Its close callback opens the system access
 * screen only if the dialog was created with closeActivityOnClose set, which only the
 * creation-time dialog does.
 */
package dk.torrodex.android.babymonitor.activities;

import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.fragments.DialogConfirmFragment;
import dk.torrodex.android.babymonitor.fragments.SettingsFragment;
import dk.torrodex.android.babymonitor.models.DialogConfirmSetting;
import dk.torrodex.android.babymonitor.services.Analytics;
import dk.torrodex.android.babymonitor.services.AnalyticsImpl;
import dk.torrodex.android.babymonitor.services.PreferenceHandler;

public class SettingsActivity extends BaseActivity implements SettingsFragment.OnSettingsFragmentInterface, DialogConfirmFragment.OnConfirmDialogListener {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Fragment-manager tag for the confirm dialog; every dialog this screen shows uses it.
     */
    private static final String TAG_DIALOG_CONFIRM_FRAGMENT = "TAG_DIALOG_CONFIRM_FRAGMENT";

    /**
     * Dialog id passed into DialogConfirmSetting and handed back in onConfirmClosed, which only
     * reacts to this value.
     */
    private static final int DIALOG_ID_MUTE = 1000;

    private Toolbar mToolBar;
    private SettingsFragment mSettingsFragment;


    private PreferenceHandler mPreferenceHandler;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics analytics = new AnalyticsImpl();
        analytics.init(this, getString(R.string.analytics_id));
        analytics.logEvent(this, "Show settings activity");

        mPreferenceHandler = new PreferenceHandler(this);

        setContentView(R.layout.activity_settings);
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        mToolBar.setTitle(getString(R.string.settingsactivity_title));
        onCreateNavigationAndToolbar(true);

        // A new instance is built on every creation, but it is only attached below when there is
        // no saved state.
        mSettingsFragment = new SettingsFragment();

        // A recreated activity gets its settings fragment back from the saved state.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.content_frame, mSettingsFragment);
            transaction.commit();
        }

        // Checked once per creation so that turning the option on in an earlier session still
        // prompts for access here.
        if(mPreferenceHandler.getData("audiomonitor_allowmuting", false, true)) {
            // isNotificationPolicyAccessGranted exists from API 23 (M) on, so older devices skip
            // the check entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                if(!notificationManager.isNotificationPolicyAccessGranted())
                    showConfirmDialog(DIALOG_ID_MUTE, "Mute", "You need to allow the Baby Monitor to mute the phone when monitoring is active, otherwise uncheck the \"Mute phone\" option", true);
             }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    protected String getToolbarTitle() {
        return getString(R.string.main_grid_preferences);
    }

    @Override
    public void onResume() {
        super.onResume();

        syncNavigationAndToolbar();
    }


    @Override
    public void purchaseUpdated(boolean purchase) {

    }

    @Override
    public void initiateUpgradeFlow() {

    }

    @Override
    protected int getSelfNavDrawerItem() {
        return R.id.menuSettings;
    }

    @Override
    public boolean accessAllowed() {
        return true;
    }


    /**
     * Opens the system Do Not Disturb access screen, but only on M or later and only while access
     * is still missing. Request code 100 is not handled in the shown code. If no activity answers
     * the intent, the user gets a short toast instead of a crash.
     */
    private void requestNotificationPermission()
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                try {
                    startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), 100);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getString(R.string.settingsactivity_missing_permission), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Wraps the arguments in a DialogConfirmSetting so the id and the close flag come back
     * unchanged through onConfirmClosed.
     */
    private void showConfirmDialog(int alertServiceId, String headline, String text, boolean closeActivityOnClose) {
        DialogConfirmFragment dialogConfirm = DialogConfirmFragment.newInstance(new DialogConfirmSetting(headline, text, alertServiceId, closeActivityOnClose));
        dialogConfirm.show(getSupportFragmentManager(), TAG_DIALOG_CONFIRM_FRAGMENT);
    }

    /**
     * Called by SettingsFragment on every shared-preference change. Only the muting key matters,
     * compared ignoring case, and only a switch to true triggers the access check.
     */
    @Override
    public void onSettingsFragmentSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equalsIgnoreCase("audiomonitor_allowmuting"))
        {
            Log.e(TAG, "BM Silence: " + sharedPreferences.getBoolean("audiomonitor_allowmuting", false));

            if(sharedPreferences.getBoolean("audiomonitor_allowmuting", false)) {
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!notificationManager.isNotificationPolicyAccessGranted()) {
                        // Uses false, unlike the creation-time dialog, so closing this dialog only
                        // informs the user and does not open the system settings.
                        showConfirmDialog(DIALOG_ID_MUTE, getString(R.string.settingsactivity_missing_permission_title), getString(R.string.settingsactivity_missing_permission_text), false);
                    }
                }
            }
        }
    }


    /**
     * Both conditions must hold before the permission screen is requested: the mute dialog id and
     * a dialog created with closeActivityOnClose true.
     */
    @Override
    public void onConfirmClosed(boolean closeActivityOnClose, int alertServiceId) {
        if(alertServiceId == DIALOG_ID_MUTE)
        {
            if(closeActivityOnClose)
            {
                requestNotificationPermission();
            }
        }

    }


}
