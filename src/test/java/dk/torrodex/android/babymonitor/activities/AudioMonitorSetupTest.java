/*
 * Robolectric tests drive the setup screen through its buttons, menu and result callbacks, with a
 * fake contacts provider that serves one contact with two numbers. The first test checks the path
 * from picking a number to starting the monitor: empty input refuses, a cancelled pick keeps typed
 * text, several numbers open a chooser, and the SMS choice and number reach the monitor's intent.
 * When the monitor comes back, a prompt offers the sleep log. The second test opens the help text
 * and the advanced preferences, and checks that clearing the sleep-log preference suppresses that
 * prompt.
 */
package dk.torrodex.android.babymonitor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dk.torrodex.android.babymonitor.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The legacy setup screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioMonitorSetupTest {

    /** The contacts app's data: contact 7, a home and a mobile number. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any path beginning "/contacts" is treated as the contact lookup and gets contact 7
            // flagged as having a number. Every other query is answered as the phone lookup with
            // both numbers.
            if (uri.getPath().startsWith("/contacts")) {
                MatrixCursor contact = new MatrixCursor(new String[] {"_id", "has_phone_number", "display_name"});
                contact.addRow(new Object[] {7, 1, "Mum"});
                return contact;
            }
            MatrixCursor phones = new MatrixCursor(new String[] {"data1", "data2"}); // Phone.NUMBER, Phone.TYPE
            // In ContactsContract's Phone types, "1" is home and "2" is mobile.
            phones.addRow(new Object[] {"+4511111111", "1"});
            phones.addRow(new Object[] {"+4522222222", "2"});
            return phones;
        }

        /**
         * onCreate must return true for the provider to count as loaded. The test only queries, so
         * the write methods return neutral values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * JUnit makes a new instance per test, so each test gets its own created, started and resumed
     * activity.
     */
    private final ActivityController<AudioMonitorSetup> controller = Robolectric.buildActivity(AudioMonitorSetup.class).setup();
    private final AudioMonitorSetup setup = controller.get();
    private final EditText number = setup.findViewById(R.id.audiomonitorsetup_msisdn_input);

    /**
     * Clicks Start and pops the next started intent from the shadow, or returns null when nothing
     * was started.
     */
    private Intent start() {
        setup.findViewById(R.id.audiomonitorsetup_button_start).performClick();
        return shadowOf(setup).getNextStartedActivity();
    }

    @Test
    public void pickedNumberStartsTheMonitorAndItsReturnOffersTheSleepLog() {
        assertNull(start());
        assertEquals(setup.getString(R.string.audiomonitorsetup_toast_nonumberentered), ShadowToast.getTextOfLatestToast());
        number.setText("+4533333333"); // a cancelled pick keeps the typed number
        setup.findViewById(R.id.audiomonitorsetup_msisdn_addnumber).performClick();
        // Hands the picker's intent back as cancelled, as if the user left the contacts app.
        shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("+4533333333", number.getText().toString());
        // From here on, the activity's contacts queries resolve to the Contacts provider above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        setup.findViewById(R.id.audiomonitorsetup_msisdn_addnumber).performClick();
        shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("+4522222222", number.getText().toString()); // the mobile number first
        // Two numbers open a chooser dialog that lists both of them.
        AlertDialog several = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = several.getListView().getAdapter();
        assertEquals(2, items.getCount());
        // The test does not assume the adapter's order, so it finds the home number's index by its
        // text.
        shadowOf(several).clickOnItem(items.getItem(0).toString().contains("+4511111111") ? 0 : 1);
        assertEquals("+4511111111", number.getText().toString());

        setup.findViewById(R.id.audiomonitorsetup_radio_sms).performClick();
        Intent monitor = start();
        assertEquals(AudioMonitor.class.getName(), monitor.getComponent().getClassName());
        assertEquals("+4511111111", monitor.getStringExtra(AudioMonitor.KEY_CALLBACK_NO));
        assertEquals(AudioMonitor.CALLBACK_SMS, monitor.getIntExtra(AudioMonitor.KEY_CALLBACK_TYPE, 0));

        // A cancelled result from the monitor brings up the sleep-log prompt, because the
        // preference has its default value in this test.
        shadowOf(setup).receiveResult(monitor, Activity.RESULT_CANCELED, null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(setup.getString(R.string.audiomonitorsetup_addtosleeplog_text), shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the button's click arrives as a message
        Intent log = shadowOf(setup).getNextStartedActivity();
        assertEquals(BabySleepLogSetTimeActivity.class.getName(), log.getComponent().getClassName());
        // The default of -1 would fail the check, so the extra must be present.
        assertTrue(log.getLongExtra(BabySleepLogSetTimeActivity.BUNDLE_KEY_SLEEPINGTIME, -1) >= 0);
    }

    @Test
    public void helpTextShowsAndTheAdvancedSettingCanTurnOffTheSleepLogPrompt() {
        setup.onClickShowHelp(null); // the help button's android:onClick
        // Builds the text screen from the intent the help button started.
        ShowTextActivity help = Robolectric.buildActivity(ShowTextActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get();
        assertEquals(setup.getString(R.string.helptext_text), ((TextView) help.findViewById(R.id.showtext_text)).getText().toString());

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(setup).clickMenuItem(R.id.advancedsetupmenu_advancedsetup));
        AudioMonitorSetupAdvanced advanced = Robolectric.buildActivity(AudioMonitorSetupAdvanced.class,
                shadowOf(setup).getNextStartedActivity()).setup().get();
        ((CheckBoxPreference) advanced.findPreference("audiomonitor_addtosleeplog")).setChecked(false);
        // Cycles the activity so it reads the changed preference.
        controller.pause().resume();
        number.setText("+4511111111");
        shadowOf(setup).receiveResult(start(), Activity.RESULT_CANCELED, null);
        // No dialog has been shown in this test, so a null result means the prompt was skipped.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
