/*
 * Relies on AudioMonitorServiceTest for the microphone feed, its static amplitude, startedService
 * and pumpUntil, which takes a time and an optional condition. The test checks the screen in three
 * phases: what it shows while the service runs, what the back press and the stop button do, and a
 * second screen that closes once the service is destroyed.
 */
package dk.torrodex.android.babymonitor.activities;

import android.app.Application;
import android.view.View;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.ShadowToast;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.controllers.AudioController;
import dk.torrodex.android.babymonitor.services.*;

import static dk.torrodex.android.babymonitor.services.AudioMonitorServiceTest.pumpUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The monitor screen shows the service's samples, stops it, and closes when it stops. */
@RunWith(RobolectricTestRunner.class)
public class AudioMonitorActivityTest {

    @Test
    public void showsTheLevelStopsTheServiceAndClosesWhenItStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new AudioMonitorServiceTest().feedMicrophone();
        AudioMonitorServiceTest.amplitude = 1000; // -30.3 dB: level 70
        // A first screen loads the classes (slow at first) and closes: no service runs yet.
        assertTrue(Robolectric.buildActivity(AudioMonitorActivity.class).setup().get().isFinishing());
        // The value 80 given here is the one that turns up below as the bar's secondary progress.
        AudioController.getInstance(app).startAudioMonitor(false, "5551234", 80, false, 2, false, false, false, false);
        // The controller is kept so that the service can be destroyed at the end.
        ServiceController<AudioMonitorService> service = AudioMonitorServiceTest.startedService(app);
        ActivityController<AudioMonitorActivity> first = Robolectric.buildActivity(AudioMonitorActivity.class).setup();
        AudioMonitorActivity screen = first.get();
        // 600 ms of pumping gives the service time to hand its samples to the screen.
        pumpUntil(600, null);

        ProgressBar bar = screen.findViewById(R.id.audioPressure);
        // The progress comes from the amplitude set above and the secondary progress from the
        // start call.
        assertEquals(70, bar.getProgress());
        assertEquals(80, bar.getSecondaryProgress());
        assertEquals(app.getString(R.string.audiomonitor_status_initializing),
                ((TextView) screen.findViewById(R.id.audiomonitor_status_text)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.testmode).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.keep_on_text).getVisibility());

        // Back only shows a toast and sends no stop request to the application.
        screen.onBackPressed();
        assertEquals(app.getString(R.string.audiomonitor_toast_close), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStoppedService());
        // The stop button both stops the service and finishes the screen.
        screen.findViewById(R.id.stopButton).performClick();
        assertEquals(AudioMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        first.pause();

        // A screen opened while the service still runs stays open; it is built before
        // service.destroy so that its closing can be seen.
        AudioMonitorActivity second = Robolectric.buildActivity(AudioMonitorActivity.class).setup().get();
        service.destroy();
        pumpUntil(60, null);
        // This screen closes because the service ended, with no button pressed.
        assertTrue(second.isFinishing());
    }
}
