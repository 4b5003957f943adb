/*
 * Walks one user journey over the session log with Robolectric: a monitored session is seeded
 * straight through AudioLogService, the list is opened from the setup screen's drawer, a session
 * is added by hand with the date and time pickers, its events are opened and swiped away, and the
 * monitored session is swiped away. The main looper is advanced on its simulated clock with
 * idleFor, and swipes are built from raw touch events so the list's own swipe handling runs. The
 * test checks storage through the same service after each change, and ends by checking that a tap
 * during a rebind opens nothing.
 */
package dk.torrodex.android.babymonitor.activities;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.models.AudioEvent;
import dk.torrodex.android.babymonitor.models.AudioSession;
import dk.torrodex.android.babymonitor.services.AudioLogService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The session log opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class AudioSessionListActivityTest {

    /**
     * The test seeds and reads the same store the activities use through this service.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioLogService log = new AudioLogService(app);

    /**
     * Advances the main looper's simulated clock by millis and runs every task that has become
     * due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static RecyclerView list(Activity activity) {
        // Runs pending tasks so the adapter has bound its rows before they are read.
        idle(0);
        return activity.findViewById(R.id.recyclerView);
    }

    /** Drags the row at the given index across the list, as a finger does. */
    private static void swipe(RecyclerView list, int index) {
        // Touches at the row's vertical centre; for example, top 100 and height 50 give y 125.
        float y = list.getChildAt(index).getTop() + list.getChildAt(index).getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Ten moves 16 ms apart step x from 10 to 10 + width, a full-width drag right, before the
        // finger lifts at the edge.
        for (int i = 1; i <= 10; i++) {
            idle(16);
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 10 + i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        // Two seconds of simulated time let the swipe animation and the delete finish.
        idle(2000);
    }

    /** Answers the start-or-end picker (the date dialog, then the time dialog). */
    private static void pick(int month, int day, int hour, int minute) {
        // Confirming the date dialog opens the time dialog. The year is fixed at 2024, and months
        // use Calendar's zero-based constants.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private List<AudioSession> sessions() {
        List<AudioSession> result = new ArrayList<>();
        // The list is read right after this call, so it holds whatever the callback has delivered
        // by the time the call returns.
        log.getAudioSessionList(result::addAll);
        return result;
    }

    @Test
    public void sessionsStoredByMonitoringAndByHandAreListedOpenedAndSwipedAway() {
        // A monitoring run stores its session and its trigger as AudioMonitorService does
        AudioSession monitored = log.insertAudioSession(1000000L, 1000000L, "");
        log.insertAudioEvent(monitored.getId(), 1060000L, "");
        log.updateAudioSessionEndtime(app, 1000000L + 5400000L, monitored.getId());

        AudioMonitorSetupActivity setup = Robolectric.buildActivity(AudioMonitorSetupActivity.class).setup().get();
        ((NavigationView) setup.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.menuLogging, 0);
        // Lets the drawer's menu action run and start the list screen.
        idle(300);
        Intent open = shadowOf(setup).getNextStartedActivity();
        ActivityController<AudioSessionListActivity> controller = Robolectric.buildActivity(AudioSessionListActivity.class, open).setup();
        AudioSessionListActivity sessionList = controller.get();
        RecyclerView rows = list(sessionList);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("1 hours 30 minutes", ((TextView) rows.getChildAt(0).findViewById(R.id.hours)).getText().toString());

        // Adding one by hand
        sessionList.findViewById(R.id.addAudioLog).performClick();
        Intent add = shadowOf(sessionList).getNextStartedActivity();
        AddAudioSessionActivity addScreen = Robolectric.buildActivity(AddAudioSessionActivity.class, add).setup().get();
        idle(0);
        addScreen.findViewById(R.id.startTimeSelectButton).performClick();
        // From March 2 at 20:00 to March 3 at 06:30 is 10 h 30 min, which the event screen shows
        // later.
        pick(Calendar.MARCH, 2, 20, 0);
        addScreen.findViewById(R.id.endTimeEditText).performClick();
        pick(Calendar.MARCH, 3, 6, 30);
        ((EditText) addScreen.findViewById(R.id.comment)).setText("slept well");
        addScreen.findViewById(R.id.addAudioLog).performClick();
        assertTrue(addScreen.isFinishing());

        // Pausing and resuming reloads the list, which then shows the hand-made session in row 0.
        controller.pause().resume();
        rows = list(sessionList);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("slept well", ((TextView) rows.getChildAt(0).findViewById(R.id.comment)).getText().toString());

        // Its event list shows the one event stored with it; a swipe deletes it
        rows.getChildAt(0).performClick();
        Intent events = shadowOf(sessionList).getNextStartedActivity();
        ActivityController<AudioEventListActivity> eventController = Robolectric.buildActivity(AudioEventListActivity.class, events).setup();
        // The user leaves the screen and comes back before swiping
        eventController.pause().stop().restart().start().resume();
        AudioEventListActivity eventList = eventController.get();
        RecyclerView eventRows = list(eventList);
        assertEquals("10 hours 30 minutes", ((TextView) eventList.findViewById(R.id.duration)).getText().toString());
        assertEquals(1, eventRows.getAdapter().getItemCount());
        // The first stored session is the hand-made one; its id is used to read its events and to
        // check the final survivor.
        AudioSession byHand = sessions().get(0);
        List<AudioEvent> stored = new ArrayList<>();
        log.getAudioEventList(stored::addAll, byHand.getId());
        // The hand-made session's single event is stored at the session's end time.
        assertEquals(byHand.getEndTime(), stored.get(0).getEventTime());
        swipe(eventRows, 0);
        assertEquals(0, eventRows.getAdapter().getItemCount());
        stored.clear();
        log.getAudioEventList(stored::addAll, byHand.getId());
        assertEquals(0, stored.size());
        // Recreated, e.g. after a locale change, it shows one event list
        assertEquals(1, eventController.recreate().get().getSupportFragmentManager().getFragments().size());

        // Back in the session list, a swipe on the monitored session deletes it
        controller.pause().resume();
        rows = list(sessionList);
        // The monitored session is now in row 1.
        swipe(rows, 1);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(1, sessions().size());
        assertEquals(byHand.getId(), sessions().get(0).getId());

        // A tap on a row while it is rebound opens nothing
        rows.getAdapter().notifyDataSetChanged();
        rows.getChildAt(0).performClick();
        assertNull(shadowOf(sessionList).getNextStartedActivity());
    }
}
