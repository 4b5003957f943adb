/*
 * Robolectric tests start the monitor the way a user does, through the setup screen's radios and
 * buttons, with a fake microphone that yields either silence or a full-scale square wave. The
 * monitor's timing runs on real time, so the tests sleep and idle the main looper in turns until a
 * condition holds. The static flag loud is shared with the audio source and can flip mid-test to
 * make noise. Each test leaves an SMS shadow and a monitor controller behind, and the @After
 * method confirms any pending SMS, tears the monitor down and stops the image server. The tests
 * cover SMS with an uploaded picture link, dialing and restart after the call, start and trigger
 * delays, test mode, a busy camera, bad extras, low battery, the ringer and the notification.
 */
package dk.torrodex.android.babymonitor.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSmsManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.services.NotifyingService;
import imagereceiver.ImageReceiverServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The legacy monitor, started as the legacy setup starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioMonitorTest {

    /**
     * This is volatile because the audio source reads it on whatever thread the monitor records
     * on, while the test writes it.
     */
    static volatile boolean loud;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the shadow of the default SmsManager, whose last sent message the tests inspect.
     */
    private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
    { sms.clearLastSentTextMessageParams(); } // the shadow outlives a test
    private ActivityController<AudioMonitor> monitor;

    /**
     * Sets the starting level and installs a source that fills every requested sample and always
     * reports n samples read.
     */
    private void microphone(boolean startLoud) {
        loud = startLoud;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                // Loud alternates +20000 and -20000 by absolute index; for example, off 0 and n 4
                // give 20000, -20000, 20000, -20000. Quiet gives all zeros.
                for (int i = off; i < off + n; i++) a[i] = (short) (loud ? (i % 2 == 0 ? 20000 : -20000) : 0);
                return n;
            }
        });
    }

    /** Runs the main looper until done, for at most ms of real time (the app's clock). */
    private static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        // Polls every 50 ms and idles the main looper so results posted to the UI thread arrive.
        // The loop stops at done or at the deadline, and the assert then fails on a timeout.
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the monitor from the legacy setup's screen; the system then creates its preview surface. */
    private AudioMonitor run(String number, int method, int picture, int button) {
        AudioMonitorSetup setup = Robolectric.buildActivity(AudioMonitorSetup.class).setup().get();
        ((EditText) setup.findViewById(R.id.audiomonitorsetup_msisdn_input)).setText(number);
        setup.findViewById(method).performClick();
        setup.findViewById(picture).performClick();
        setup.findViewById(button).performClick();
        // The monitor is only created and started here, so its surface callbacks can run before
        // resume.
        monitor = Robolectric.buildActivity(AudioMonitor.class, shadowOf(setup).getNextStartedActivity()).create().start();
        SurfaceView surface = monitor.get().findViewById(R.id.audiomonitor_surfaceview);
        // The fake surface holder creates nothing by itself, so each registered callback gets
        // surfaceCreated, as the system would send it.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return monitor.resume().visible().get();
    }

    /**
     * True when the status line shows exactly the given string resource.
     */
    private boolean status(int text) {
        return app.getString(text).equals(((TextView) monitor.get().findViewById(R.id.audiomonitor_status_text)).getText().toString());
    }

    /** A camera that another app holds: opening it fails. */
    @Implements(Camera.class)
    public static class CameraInUse extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @After
    public void stop() throws Exception {
        ImageReceiverServer.stop();
        // Fires the sent confirmation of any SMS still pending, as the radio would report it.
        if (sms.getLastSentTextMessageParams() != null) sms.getLastSentTextMessageParams().getSentIntent().send();
        if (monitor != null) monitor.pause().stop().destroy();
        // Runs the messages posted by the teardown before the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loudSoundSendsAnSmsLinkingThePictureTakenAndUploaded() throws Exception {
        // Serves uploaded pictures on port 8765 for the link in the SMS.
        ImageReceiverServer.start(8765);
        microphone(true);
        run("+4512345678", R.id.audiomonitorsetup_radio_sms, R.id.audiomonitorsetup_radio_picture_yes, R.id.audiomonitorsetup_button_start);

        // Sampling, the picture and the upload take real time, so up to 20 s is allowed.
        waitFor(() -> sms.getLastSentTextMessageParams() != null, 20000);
        assertEquals("+4512345678", sms.getLastSentTextMessageParams().getDestinationAddress());
        String text = sms.getLastSentTextMessageParams().getText();
        assertTrue(text, text.startsWith(app.getString(R.string.audiomonitor_sms_triggered)));
        HttpURLConnection image = (HttpURLConnection) new URL(text.substring(text.indexOf("http://"))).openConnection();
        assertEquals(200, image.getResponseCode());
        assertEquals("image/jpeg", image.getContentType());
    }

    @Test
    public void callAlertDialsAndTheMonitorRestartsWhenTheCallEnds() throws Exception {
        microphone(true);
        AudioMonitor first = run("+4512345678", R.id.audiomonitorsetup_radio_call, R.id.audiomonitorsetup_radio_picture_no, R.id.audiomonitorsetup_button_start);

        // Dialing shows up as a started activity.
        waitFor(() -> shadowOf(first).peekNextStartedActivity() != null, 15000);
        Intent dial = shadowOf(first).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The '+' is percent-encoded as %2B in the tel URI.
        assertEquals("tel:%2B4512345678", dial.getDataString());
        // The monitor finishes itself once it has dialed.
        assertTrue(first.isFinishing());

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Going off-hook and then idle is a call that ends, which starts a new monitor with the
        // same number and a start time.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Intent restart = shadowOf(first).getNextStartedActivity();
        assertEquals(AudioMonitor.class.getName(), restart.getComponent().getClassName());
        assertEquals("+4512345678", restart.getStringExtra(AudioMonitor.KEY_CALLBACK_NO));
        assertTrue(restart.hasExtra(AudioMonitor.KEY_STARTTIME));
    }

    @Test
    public void triggerWaitsForTheStartDelayAndThenTheTriggerDelay() throws Exception {
        // The preference is stored as a string, here 1000 ms.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("audiomonitor_triggerdelay", "1000").commit();
        microphone(false);
        long started = System.currentTimeMillis();
        AudioMonitor a = run("+4512345678", R.id.audiomonitorsetup_radio_sms, R.id.audiomonitorsetup_radio_picture_no, R.id.audiomonitorsetup_button_start);

        // The analyzer rests five seconds after its first reading, so the elapsed time stands still.
        TextView elapsed = a.findViewById(R.id.audiomonitor_timeswitcher);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        String first = elapsed.getText().toString();
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, elapsed.getText().toString());
        // Listening must begin no sooner than 5 s after the start.
        waitFor(() -> status(R.string.audiomonitor_status_listening), 15000);
        assertTrue(System.currentTimeMillis() - started >= 5000);
        // From here the microphone is loud, and the SMS must wait at least the 1000 ms trigger
        // delay.
        loud = true;
        long loudFrom = System.currentTimeMillis();
        waitFor(() -> sms.getLastSentTextMessageParams() != null, 10000);
        assertTrue(System.currentTimeMillis() - loudFrom >= 1000);
        // With no picture, the text is exactly the trigger message with no link.
        assertEquals(app.getString(R.string.audiomonitor_sms_triggered), sms.getLastSentTextMessageParams().getText());
    }

    @Test
    public void testModeShowsTheTriggerWithoutAlerting() throws Exception {
        microphone(true);
        // Test mode starts even with an empty number.
        AudioMonitor test = run("", R.id.audiomonitorsetup_radio_call, R.id.audiomonitorsetup_radio_picture_yes, R.id.audiomonitorsetup_button_test);

        waitFor(() -> status(R.string.audiomonitor_status_triggered_test), 15000);
        // Test mode neither dials nor sends an SMS.
        assertNull(shadowOf(test).getNextStartedActivity());
        assertNull(sms.getLastSentTextMessageParams());
        // The analyzer rests three seconds, then listens again.
        loud = false;
        waitFor(() -> status(R.string.audiomonitor_status_listening), 6000);
    }

    @Test
    @Config(shadows = CameraInUse.class)
    public void aCameraInUseFinishesTheMonitorAndItsSurfaceCallbacksPass() {
        microphone(false);
        AudioMonitor a = run("+4512345678", R.id.audiomonitorsetup_radio_sms, R.id.audiomonitorsetup_radio_picture_yes, R.id.audiomonitorsetup_button_start);
        // The failing camera open makes the monitor finish during startup.
        assertTrue(a.isFinishing());
        SurfaceView surface = a.findViewById(R.id.audiomonitor_surfaceview);
        // The monitor has already finished, yet surfaceChanged and surfaceDestroyed must not
        // throw; the test passes when nothing throws.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceChanged(surface.getHolder(), 0, 320, 240);
            callback.surfaceDestroyed(surface.getHolder());
        }
    }

    @Test
    public void missingOrEmptyParametersFinishTheMonitor() {
        // The extras are keyed by raw strings and bypass the setup screen.
        Intent test = new Intent().putExtra("CALLBACKTYPE", 1).putExtra("PICTUREMODE", 11)
                .putExtra("SOUNDPRESSURETHRESHOLD", 50).putExtra("CALLBACKNO", "").putExtra("TESTMODE", true);
        // An empty number is accepted in test mode.
        assertFalse(Robolectric.buildActivity(AudioMonitor.class, test).create().get().isFinishing());
        Intent active = new Intent(test).putExtra("TESTMODE", false);
        // The same empty number without test mode finishes the monitor.
        assertTrue(Robolectric.buildActivity(AudioMonitor.class, active).create().get().isFinishing());
        test.removeExtra("PICTUREMODE");
        // A missing picture mode finishes it even in test mode.
        assertTrue(Robolectric.buildActivity(AudioMonitor.class, test).create().get().isFinishing());
    }

    @Test
    public void lowBatterySmsAtMostOnceNotificationShownAndRingerRestoredOnStop() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Vibrate is set first, so the restore on stop can be checked against a non-default mode.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        microphone(false);
        AudioMonitor a = run("+4512345678", R.id.audiomonitorsetup_radio_sms, R.id.audiomonitorsetup_radio_picture_no, R.id.audiomonitorsetup_button_start);
        // While running, the monitor silences the ringer.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        waitFor(() -> sms.getLastSentTextMessageParams() != null, 5000);
        assertEquals(app.getString(R.string.audiomonitor_sms_low_power), sms.getLastSentTextMessageParams().getText());
        // Confirms the first low-battery SMS and clears it, so that any second send would show up.
        sms.getLastSentTextMessageParams().getSentIntent().send();
        sms.clearLastSentTextMessageParams();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idle();
        // Gives a background send time to happen before the check.
        Thread.sleep(300);
        // A second low-battery broadcast sends nothing.
        assertNull(sms.getLastSentTextMessageParams());

        // The monitor started NotifyingService; the service is built from that intent so it posts
        // its notification.
        Intent service = shadowOf(a).getNextStartedService();
        Robolectric.buildService(NotifyingService.class, service).create();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 5000);
        assertEquals(app.getString(R.string.notify_message_running_text),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());

        a.findViewById(R.id.audiomonitor_button_stop).performClick();
        // The stop button puts back the mode that was in force when the monitor started.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertTrue(a.isFinishing());

        // A later session restores the mode the user has set since.
        monitor.pause().stop().destroy();
        // The user changes the mode between sessions, and the second session restores NORMAL, not
        // the earlier VIBRATE.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        run("+4512345678", R.id.audiomonitorsetup_radio_sms, R.id.audiomonitorsetup_radio_picture_no, R.id.audiomonitorsetup_button_start)
                .findViewById(R.id.audiomonitor_button_stop).performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
