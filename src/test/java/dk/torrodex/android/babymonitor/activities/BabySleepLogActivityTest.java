/*
 * Tests the baby sleep log screens by driving them as a user would. An entry is added through the
 * set-time form, and the list is checked after the screen resumes. Handing a monitored sleep time
 * to the form checks how it is split into hours and minutes and what gets stored. Deleting is
 * checked through the list's context menu, and emptying through the confirmation dialog. Each
 * check reads the stored logs back through the same DbHandler that the screens write to.
 */
package dk.torrodex.android.babymonitor.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.models.BabySleepLog;
import dk.torrodex.android.babymonitor.services.DbHandler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The baby sleep log. */
@RunWith(RobolectricTestRunner.class)
public class BabySleepLogActivityTest {

    /**
     * Built on the application context, so it opens the same stored logs the activities use; it is
     * used both to seed rows and to check what the screens saved.
     */
    private final DbHandler db = new DbHandler(RuntimeEnvironment.getApplication());

    @Test
    public void anAddedEntryIsListedWithItsTimeInHoursAndMinutes() {
        ActivityController<BabySleepLogActivity> list = Robolectric.buildActivity(BabySleepLogActivity.class).setup();
        // The add button only starts the form, so the captured intent is replayed into a
        // separately built form activity.
        list.get().findViewById(R.id.babysleeplog_button_addentry).performClick();
        Intent add = shadowOf(list.get()).getNextStartedActivity();
        BabySleepLogSetTimeActivity form = Robolectric.buildActivity(BabySleepLogSetTimeActivity.class, add).setup().get();
        // Ninety minutes with no hours is expected back in the list as 1 hour 30 minutes, so
        // minutes past 59 must carry into hours.
        form.<TextView>findViewById(R.id.babysleeplogsettime_edittext_minutes).setText("90"); // hours left empty
        form.<TextView>findViewById(R.id.babysleeplogsettime_comment).setText("nap");
        form.findViewById(R.id.babysleeplogtime_button_add).performClick();
        // Finishing is the form's signal that the entry was accepted and saved.
        assertTrue(form.isFinishing());

        // The list is checked only after pause and resume, as when returning from the form, so the
        // test relies on the list being reloaded on resume.
        ListView rows = list.pause().resume().get().getListView();
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Slept for:\n1 hours, 30 minutes", row.<TextView>findViewById(R.id.babysleeplog_listviewitem_text).getText().toString());
        assertEquals("nap", row.<TextView>findViewById(R.id.babysleeplog_listview_item_comment).getText().toString());
    }

    @Test
    public void monitoredTimeIsOfferedInWholeHoursAndMinutes() {
        // These extras stand for what the monitor setup hands over when a session ends: the
        // session start date and time plus the measured sleeping time in milliseconds.
        Intent fromSetup = new Intent().putExtra("YEAR", 2024).putExtra("MONTH", 0).putExtra("DAY", 31)
                .putExtra("HOUR", 21).putExtra("MINUTE", 5).putExtra("SLEEPINGTIME", 5430000L); // 1 h 30 min 30 s
        BabySleepLogSetTimeActivity form = Robolectric.buildActivity(BabySleepLogSetTimeActivity.class, fromSetup).setup().get();
        // 5430000 ms is 5430 s, or 90 min 30 s, so the fields offer 1 hour and 30 minutes and drop
        // the 30 seconds.
        assertEquals("1", form.<TextView>findViewById(R.id.babysleeplogsettime_edittext_hours).getText().toString());
        assertEquals("30", form.<TextView>findViewById(R.id.babysleeplogsettime_edittext_minutes).getText().toString());
        form.findViewById(R.id.babysleeplogtime_button_add).performClick();
        BabySleepLog stored = db.getBabySleepLogs().getFirst();
        // 1 h 30 min is 90 × 60000 = 5400000 ms, so only the whole minutes shown in the fields are
        // stored.
        assertEquals(5400000L, stored.getSleepingtime());
        // The stored timestamp comes from the date extras, not from the moment the button is
        // clicked.
        assertEquals(31, stored.getInserttimestamp().get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void deleteRemovesTheEntryAtItsListPositionAndDeleteAllEmptiesTheLog() {
        // Seeds three entries on January 1 to 3 with 1, 2 and 3 minutes of sleep, so each row can
        // be recognised by its duration.
        for (int day = 1; day <= 3; day++) {
            BabySleepLog log = new BabySleepLog();
            Calendar when = Calendar.getInstance();
            when.set(2024, 0, day);
            log.setInserttimestamp(when);
            log.setSleepingtime(day * 60000L);
            db.addToBabySleeplogs(log);
        }
        BabySleepLogActivity list = Robolectric.buildActivity(BabySleepLogActivity.class).setup().get();
        // Newest first, the rows are day 3, day 2 and day 1, so position 1 is the 120000 ms entry.
        list.onContextItemSelected(new RoboMenuItem(1) { // "Delete" on the middle row (newest first: day 2)
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 1, 1);
            }
        });
        // After day 2 is removed, 180000 (day 3) and 60000 (day 1) remain in newest-first order,
        // which shows that the position was mapped to the right stored row.
        assertEquals(3 * 60000L, db.getBabySleepLogs().get(0).getSleepingtime());
        assertEquals(60000L, db.getBabySleepLogs().get(1).getSleepingtime());
        assertEquals(2, list.getListView().getAdapter().getCount());

        // Erase all only opens a confirmation dialog; nothing is deleted until its positive button
        // is pressed.
        list.findViewById(R.id.babysleeplog_button_eraseall).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the button's click arrives as a message
        // Both the stored logs and the visible adapter must be empty, so the list is refreshed
        // after the wipe without a resume.
        assertTrue(db.getBabySleepLogs().isEmpty());
        assertEquals(0, list.getListView().getAdapter().getCount());
    }
}
