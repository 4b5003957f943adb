/*
 * Checks the home-screen shortcut widget with Robolectric: one widget instance is made through the
 * shadow AppWidgetManager, and each button is clicked in turn. The test then checks which activity
 * that click starts. For the log and alarm buttons, it builds the started activity from the intent
 * and follows the chain onward. The clicks share the application's started-activity queue, and
 * each read takes one entry from it, so every click must start exactly one activity.
 */
package dk.torrodex.android.babymonitor.services;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.activities.AddAudioSessionActivity;
import dk.torrodex.android.babymonitor.activities.AudioMonitorSetupActivity;
import dk.torrodex.android.babymonitor.activities.AudioSessionListActivity;
import dk.torrodex.android.babymonitor.activities.Splash;
import dk.torrodex.android.babymonitor.activities.WebviewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget's four buttons, each sent as the home screen sends it. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The main looper is idled after the click so that posted work runs before the started
     * activity is read; if nothing was started, the result is null and the caller's getComponent
     * throws.
     */
    private Intent click(View widget, int button) {
        widget.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachButtonOpensItsScreen() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View widget = widgets.getViewFor(widgets.createWidget(ShortcutWidget.class, R.layout.shortcutwidget));

        Intent tips = click(widget, R.id.widget_button_babytips);
        assertEquals(WebviewActivity.class.getName(), tips.getComponent().getClassName());
        assertEquals(app.getString(R.string.url_fact), tips.getStringExtra(WebviewActivity.COMMAND_URL));

        Intent images = click(widget, R.id.widget_button_images);
        assertEquals(WebviewActivity.class.getName(), images.getComponent().getClassName());
        // The expected URL holds whatever DbHandler returns for the unique key in this run, not a
        // fixed string.
        assertEquals("http://localhost:8765/images?uniquekey=" + new DbHandler(app).getData(DbHandler.AUDIOMONITOR_UNIQUEKEY, "x"),
                images.getStringExtra(WebviewActivity.COMMAND_URL));

        // The log button opens the session list, which opens its add screen at once
        Intent log = click(widget, R.id.widget_button_log);
        // setup() drives the activity through create, start and resume. The activity it launches
        // is then read from this activity's shadow.
        AudioSessionListActivity sessions = Robolectric.buildActivity(AudioSessionListActivity.class, log).setup().get();
        assertEquals(AddAudioSessionActivity.class.getName(), shadowOf(sessions).getNextStartedActivity().getComponent().getClassName());

        // Start monitoring at once: Splash forwards to the setup screen, which starts the service
        new DbHandler(app).addData(DbHandler.AUDIOMONITOR_INTRODUCTION_SHOWN, true);
        new DbHandler(app).addData(DbHandler.AUDIOMONITORSETUP_MSISDN, "12345678");
        // The stored number and these four permissions are put in place before the click, so the
        // chain can run through to the service start.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS);
        Intent start = click(widget, R.id.widget_button_alarm);
        Splash splash = Robolectric.buildActivity(Splash.class, start).setup().get();
        Intent setupIntent = shadowOf(splash).getNextStartedActivity();
        AudioMonitorSetupActivity setup = Robolectric.buildActivity(AudioMonitorSetupActivity.class, setupIntent).setup().get();
        // Idling again lets work that the setup activity posted run before the started service is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AudioMonitorService.class.getName(), service.getComponent().getClassName());
        // The extra must carry the same number stored above.
        assertEquals("12345678", service.getStringExtra("INTENT_AUDIO_MONITOR_RECEIVER_MSISDN"));
        assertTrue(setup.isFinishing());
    }
}
