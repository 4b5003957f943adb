/*
 * Tests the settings screen reached from the drawer, the preferences it stores, and the dialog
 * asking for access to notification policy when mute is on. Preference rows are clicked by
 * position in the fragment's list: 0 is the trigger delay, 1 is mute phone and 2 is add to sleep
 * log. The values are read back through PreferenceHandler. The mute dialog has three branches: it
 * is not asked when access is granted, Cancel opens nothing, and OK either opens the system access
 * screen or shows a toast when no screen can handle it.
 */
package dk.torrodex.android.babymonitor.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.services.PreferenceHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen from the drawer, its stored preferences and the mute access dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static ListView preferenceList(SettingsActivity settings) {
        // Idling runs the pending fragment transaction, so the preference fragment and its list
        // exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        return fragment.getView().findViewById(android.R.id.list);
    }

    private static androidx.appcompat.app.AlertDialog muteDialog() {
        // The dialog is shown from a posted message, so the looper is idled before the latest
        // dialog is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(androidx.appcompat.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets the button's queued handler run before the test checks for
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsFromTheDrawerStoreWhatTheServiceReadsAndMuteLeadsToTheAccessScreen() {
        AudioMonitorSetupActivity setup = Robolectric.buildActivity(AudioMonitorSetupActivity.class).setup().get();
        Intent opened = DrawerTesting.pick(setup, R.id.menuSettings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        ListView list = preferenceList(settings);

        list.performItemClick(null, 0, 0);                       // trigger delay: pick "2 seconds"
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the choices is the 2 seconds entry.
        choices.getListView().performItemClick(null, 2, 2);
        choices.dismiss();                                       // the framework posts this on the unattached decor view
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(null, 2, 2);                       // add to sleep log: off
        list.performItemClick(null, 1, 1);                       // mute phone: on
        PreferenceHandler stored = new PreferenceHandler(settings);
        // 2000 is the 2 seconds choice read back as milliseconds.
        assertEquals(2000, stored.getData(PreferenceHandler.AUDIOMONITOR_TRIGGERDELAY, "300", 1));
        assertEquals(false, stored.getData(PreferenceHandler.AUDIOMONITOR_ADDTOSLEEPLOG, true, true));
        // Turning mute on both stores the preference and, because access is not granted here,
        // raises the access dialog.
        assertEquals(true, stored.getData(PreferenceHandler.AUDIOMONITOR_ALLOW_MUTE, false, true));

        click(muteDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent access = shadowOf(settings).getNextStartedActivityForResult().intent;
        // Started for a result, so the screen can react when the user returns from the system
        // settings.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, access.getAction());
    }

    @Test
    public void aRecreatedScreenShowsOneSettingsList() {
        // Recreating the activity must reuse the restored fragment instead of adding a second one
        // over it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
        preferenceList(settings);
        // Counts only fragments in content_frame, so a duplicate settings list would make the
        // count 2.
        assertEquals(1, settings.getFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.content_frame).count());
    }

    @Test
    public void muteDialogBranches() {
        // With access granted, turning mute on asks nothing.
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Clicking mute with access granted turns it on without asking for anything.
        preferenceList(settings).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        // Mute left on without access: the screen asks at once; Cancel opens nothing.
        shadowOf(notifications).setNotificationPolicyAccessGranted(false);
        // The mute preference is still on from the first branch, so the new screen asks at once
        // without a click.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(muteDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(settings).getNextStartedActivity());

        // OK on a device without the access screen gives a toast instead of a crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(muteDialog(), DialogInterface.BUTTON_POSITIVE);
        // The toast with the missing permission text replaces the access screen.
        assertEquals(settings.getString(R.string.settingsactivity_missing_permission), ShadowToast.getTextOfLatestToast());
    }
}
