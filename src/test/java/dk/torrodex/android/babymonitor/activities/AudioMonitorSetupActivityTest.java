/*
 * Each test stores settings through DbHandler under numeric keys, opens the setup screen and
 * checks its views, toasts, dialogs, permission requests and the intents it starts. openSetup
 * follows a user's path through Splash, with key 120 stored, the key Launch sets as
 * AUDIOMONITOR_INTRODUCTION_SHOWN. Contacts is registered under the contacts authority and answers
 * each query with the rows in numbers. The test-mode case uses the microphone feed, amplitude,
 * statuses and pump helpers of AudioMonitorServiceTest.
 */
package dk.torrodex.android.babymonitor.activities;

import android.app.*;
import android.content.*;
import android.database.*;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.*;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.database.ContentProviderContractAudioSession;
import dk.torrodex.android.babymonitor.services.*;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static dk.torrodex.android.babymonitor.services.AudioMonitorServiceTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The setup screen, starting monitoring and test mode. */
@RunWith(RobolectricTestRunner.class)
public class AudioMonitorSetupActivityTest {
    /**
     * JUnit makes a new instance for each test and Robolectric a new application, so stored data
     * does not carry over between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DbHandler db = new DbHandler(app);

    /** The phone rows of the picked contact. */
    public static class Contacts extends ContentProvider {
        /**
         * Set by the test before each result is delivered; every query gives one row per number,
         * whatever the URI or selection.
         */
        static String[] numbers;
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"has_phone_number", "display_name", "data1", "data2"});
            // Every row has the same name, so only the number tells the choices apart.
            for (String number : numbers) c.addRow(new Object[]{"1", "Mor", number, "2"});
            return c;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The setup screen as a user reaches it: the launcher's Splash, then its intent. */
    private AudioMonitorSetupActivity openSetup() {
        // Stored before Splash is built, so Splash runs with the introduction recorded as shown.
        db.addData(120, true);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The setup screen is built from the very intent Splash started, so it gets the same
        // extras a user's launch would.
        AudioMonitorSetupActivity setup = Robolectric.buildActivity(AudioMonitorSetupActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        // Idling runs what the screen posted during setup, such as dialogs, before the checks read
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return setup;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Idling before the lookup lets a dialog committed by the click attach; idling after the click
     * lets its result be handled.
     */
    private static void confirmDialog(AudioMonitorSetupActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_CONFIRM_FRAGMENT");
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheStoredSettingsMovesSmsToCallAndQuitsOnBackTwice() {
        // Key 2 feeds the number field, 3 the threshold bar and its label, and 10 the picture
        // switch; key 11 holds the contact method, and its 1 is read back as 2 below.
        db.addData(2, "5551234");
        db.addData(11, 1); // SMS: moved to a call, with a dialog
        db.addData(3, 60);
        db.addData(10, true);
        AudioMonitorSetupActivity setup = openSetup();

        assertEquals("5551234", text(setup, R.id.receiverMsisdn));
        assertEquals(60, ((SeekBar) setup.findViewById(R.id.threshold)).getProgress());
        assertEquals("60", text(setup, R.id.senstivitylevel));
        assertTrue(((Switch) setup.findViewById(R.id.takePicture)).isChecked());
        assertTrue(((RadioButton) setup.findViewById(R.id.audiomonitorsetup_radio_call)).isChecked());
        // The stored method is rewritten too, not just the radio button.
        assertEquals(2, db.getData(11, 0));
        assertNotNull(setup.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_CONFIRM_FRAGMENT"));
        // Reading it with true as the default proves that the screen itself wrote false.
        assertFalse(db.getData(7, true)); // the drawer shows on the first launch only

        // The first back press does not finish the screen; a second one right after it does.
        setup.onBackPressed();
        assertFalse(setup.isFinishing());
        setup.onBackPressed();
        assertTrue(setup.isFinishing());
    }

    @Test
    public void aPickedContactSetsItsNumberOrOffersItsNumbers() {
        // Registered under com.android.contacts, so the contact queries the screen makes reach
        // Contacts; READ_CONTACTS is granted so no permission request comes first.
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
        shadowOf(app).grantPermissions(READ_CONTACTS);
        AudioMonitorSetupActivity setup = openSetup();
        click(setup, R.id.selectPhoneNumberButton);
        Intent pick = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Any contact URI will do, since Contacts ignores it.
        Intent picked = new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7"));

        // With a single number the field is set directly, without a dialog.
        Contacts.numbers = new String[]{"5550001"};
        shadowOf(setup).receiveResult(pick, Activity.RESULT_OK, picked);
        assertEquals("5550001", text(setup, R.id.receiverMsisdn));

        // With two numbers a list dialog appears under the confirm tag, and clicking item 1 sets
        // the second number.
        Contacts.numbers = new String[]{"5550002", "5550003"};
        shadowOf(setup).receiveResult(pick, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((DialogFragment) setup.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_CONFIRM_FRAGMENT"))
                .getDialog().findViewById(R.id.listViewContactData);
        shadowOf(list).performItemClick(1);
        assertEquals("5550003", text(setup, R.id.receiverMsisdn));
    }

    @Test
    public void startNeedsANumberThenSavesTheSettingsAndStartsTheServiceAndMonitorScreen() {
        // All permissions for a call are granted up front, so the empty number is the only thing
        // in the way.
        shadowOf(app).grantPermissions(CALL_PHONE, RECORD_AUDIO, READ_PHONE_STATE);
        AudioMonitorSetupActivity setup = openSetup();
        click(setup, R.id.startAudioMonitorButton);
        assertEquals(app.getString(R.string.audiomonitorsetupfragment_missing_phonenumber), ShadowToast.getTextOfLatestToast());
        // A missing number means no start request for the service at all.
        assertNull(shadowOf(app).getNextStartedService());

        ((TextView) setup.findViewById(R.id.receiverMsisdn)).setText("5551234");
        click(setup, R.id.startAudioMonitorButton);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("5551234", service.getStringExtra(AudioMonitorService.INTENT_AUDIO_MONITOR_RECEIVER_MSISDN));
        assertEquals(AudioMonitorActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        // After the start the number, method 2 (call), threshold 80 and key 150 are stored; key
        // 150 is 1 here and the second start raises it to 2, so it counts starts.
        assertEquals("5551234 2 80 1", db.getData(2, "") + " " + db.getData(11, 0) + " " + db.getData(3, 0) + " " + db.getData(150, 0));
        // Keys 10, 122, 123 and 124 are read with true as the default, so each must have been
        // written as false.
        assertFalse(db.getData(10, true) || db.getData(122, true) || db.getData(123, true) || db.getData(124, true));
        click(setup, R.id.startAudioMonitorButton); // again, back on this screen after a stop
        assertEquals(2, db.getData(150, 0));
    }

    @Test
    public void eachMethodAsksForItsPermissionsAndStartsOnlyWhenGranted() {
        // Nothing is granted here, so starting with a call must ask for permissions.
        AudioMonitorSetupActivity setup = openSetup();
        ((TextView) setup.findViewById(R.id.receiverMsisdn)).setText("5551234");
        click(setup, R.id.startAudioMonitorButton);
        PermissionsRequest call = shadowOf(setup).getLastRequestedPermission();
        // Code 111 is the call request and 106 the SMS one; each asks for its own contact
        // permission plus microphone and phone state.
        assertEquals(111, call.requestCode);
        assertArrayEquals(new String[]{CALL_PHONE, RECORD_AUDIO, READ_PHONE_STATE}, call.requestedPermissions);
        // Refusing only CALL_PHONE is enough to block the start and show the phone toast.
        setup.onRequestPermissionsResult(111, call.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.permission_missing_toast_phone), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // SMS: a refused permission first explains itself, then asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(SEND_SMS, true);
        click(setup, R.id.audiomonitorsetup_radio_sms);
        click(setup, R.id.startAudioMonitorButton);
        // Accepting the explanation dialog makes the screen send the actual request.
        confirmDialog(setup);
        PermissionsRequest sms = shadowOf(setup).getLastRequestedPermission();
        assertEquals(106, sms.requestCode);
        assertArrayEquals(new String[]{SEND_SMS, RECORD_AUDIO, READ_PHONE_STATE}, sms.requestedPermissions);
        setup.onRequestPermissionsResult(106, sms.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        // The contact-method extra is 1 for SMS, the same value key 11 holds for SMS in the first
        // test.
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra(AudioMonitorService.INTENT_AUDIO_MONITOR_CONTACT_METHOD, 0));
    }

    @Test
    public void anAutomaticStartMissingAPermissionAsksAndStaysOpenUntilGranted() {
        db.addData(2, "5551234");
        // Built directly with the automatic-start extra, not through Splash, and with no
        // permissions granted.
        AudioMonitorSetupActivity setup = Robolectric.buildActivity(AudioMonitorSetupActivity.class,
                new Intent().putExtra(AudioMonitorSetupActivity.BUNDLE_AUTOMATIC_START, true)).setup().get();
        PermissionsRequest call = shadowOf(setup).getLastRequestedPermission();
        // The screen waits for the permission answer instead of closing.
        assertFalse(setup.isFinishing());
        setup.onRequestPermissionsResult(111, call.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        // Granting all three starts the service with no further click.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void testModeStartsWithoutANumberTriggersWithA5sCountdownAndSendsNothing() throws Exception {
        new AudioMonitorServiceTest().feedMicrophone();
        shadowOf(app).grantPermissions(RECORD_AUDIO, READ_PHONE_STATE, SEND_SMS, CALL_PHONE);
        // Muting is allowed and notification policy access granted, so the ringer could be
        // changed; it is then checked to still be normal once monitoring has started.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("audiomonitor_allowmuting", true).commit();
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        AudioManager audio = app.getSystemService(AudioManager.class);
        AudioMonitorSetupActivity setup = openSetup();
        // Test mode starts even though no number has been entered.
        click(setup, R.id.startAudioMonitorTestMode);
        assertEquals(AudioMonitorActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        ServiceController<AudioMonitorService> service = startedService(app);

        // Each entry in statuses holds the countdown as its second element, which reads 5 right
        // after a trigger.
        assertTrue(pumpUntil(7000, () -> lastStatus() == 1));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // A loud amplitude triggers status 2.
        amplitude = 30000;
        assertTrue(pumpUntil(3000, () -> lastStatus() == 2));
        assertEquals(5, statuses.get(statuses.size() - 1)[1]);
        long triggered = System.currentTimeMillis();
        // The 5 s window: quiet samples report status 2 until it has passed.
        amplitude = 0;
        assertTrue(pumpUntil(7000, () -> lastStatus() == 1));
        // 4500 rather than 5000 leaves room for how late the trigger time was taken.
        assertTrue(System.currentTimeMillis() - triggered >= 4500);
        service.destroy();

        // Test mode sends no SMS, starts no call activity and writes no session row.
        assertNull(sms().getLastSentTextMessageParams());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, rows(app, ContentProviderContractAudioSession.CONTENT_URI));
    }
}
