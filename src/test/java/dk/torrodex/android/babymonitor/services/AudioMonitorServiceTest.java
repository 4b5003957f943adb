/*
 * Tests AudioMonitorService with a scripted microphone. The shadow AudioRecord source replays a
 * square wave whose amplitude the test sets, and one receiver on the local broadcast manager
 * records every status broadcast and counts pong replies. Each test starts monitoring through
 * AudioController and builds the service from the started intent. pumpUntil then advances the main
 * looper in step with real time while the test checks SMS, calls, notification, flash, vibration,
 * ringer mode, licence time and the log rows.
 */
package dk.torrodex.android.babymonitor.services;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.hardware.camera2.*;
import android.media.AudioManager;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.telephony.*;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.controllers.*;
import dk.torrodex.android.babymonitor.database.*;

import static android.Manifest.permission.*;
import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The monitoring service, the alert by call, and the alert by SMS with flash, vibration and notification. */
@RunWith(RobolectricTestRunner.class)
public class AudioMonitorServiceTest {
    /** Microphone square wave: 0 is level 0, 30000 is level 100. */
    public static volatile short amplitude;
    /** The service's broadcasts as {status, countdown}. */
    public static final List<int[]> statuses = new ArrayList<>();
    /**
     * ping() resets this, and only the receiver increments it.
     */
    static int pongs;
    // The local broadcast manager and SmsManager.getDefault() outlive a test: one registration each.
    static final BroadcastReceiver STATUS = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // Pongs are only counted. Every other action the filter admits is stored as a {status,
            // countdown} pair, with -1 for a missing extra.
            if (i.getAction().equals(AudioMonitorService.INTENT_FILTER_AUDIO_MONITOR_PONG)) pongs++;
            else statuses.add(new int[]{i.getIntExtra(AudioMonitorService.BROADCAST_AUDIO_MONITOR_STATUS, -1),
                    i.getIntExtra(AudioMonitorService.BROADCAST_AUDIO_MONITOR_COUNTDOWN, -1)});
        }
    };
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void feedMicrophone() {
        // Every test starts in silence, and tests raise the amplitude to 30000 to make noise.
        amplitude = 0;
        statuses.clear();
        sms().clearLastSentTextMessageParams();
        // The source reads the static amplitude on every call, so changing it mid-test changes
        // what the sampling thread hears next; the field is volatile because that thread reads it
        // while the test thread writes it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] d, int off, int n, boolean blocking) {
                for (int i = 0; i < n; i++) d[off + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                return n;
            }
        });
        IntentFilter filter = new IntentFilter(AudioMonitorService.INTENT_FILTER_AUDIO_MONITOR);
        filter.addAction(AudioMonitorService.INTENT_FILTER_AUDIO_MONITOR_PONG);
        // Unregistering first keeps exactly one registration on the surviving manager; otherwise
        // each status would be recorded once per earlier test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(STATUS);
        LocalBroadcastManager.getInstance(app).registerReceiver(STATUS, filter);
    }

    /** Runs the main looper in step with real time (the service's clock) until done. */
    public static boolean pumpUntil(long timeoutMs, Callable<Boolean> done) throws Exception {
        // Each pass sleeps 20 ms of real time and then advances the paused main looper by the same
        // 20 ms, so delayed messages from the service fall due in step with its real-time threads.
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // With null for done, the loop simply runs for the whole timeout and returns false.
            if (done != null && done.call()) return true;
        }
        return false;
    }

    /**
     * Returns -1 when nothing has been broadcast yet.
     */
    public static int lastStatus() { return statuses.isEmpty() ? -1 : statuses.get(statuses.size() - 1)[0]; }

    /** The service the app last started, run as the system would, once it samples. */
    public static ServiceController<AudioMonitorService> startedService(Application app) throws Exception {
        // startCommand(0, 1) starts the service with no flags and start id 1.
        ServiceController<AudioMonitorService> service = Robolectric.buildService(AudioMonitorService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Stopping before the sampling thread has begun would leave it running.
        assertTrue(pumpUntil(2000, () -> !statuses.isEmpty()));
        return service;
    }

    public static int rows(Context c, Uri uri) {
        // Counts every row behind the URI, and try-with-resources closes the cursor.
        try (Cursor cursor = c.getContentResolver().query(uri, null, null, null, null)) { return cursor.getCount(); }
    }

    public static ShadowSmsManager sms() { return shadowOf(SmsManager.getDefault()); }

    /**
     * Counts replies for 100 ms after one ping; the tests expect 1 while one sampling loop runs
     * and 0 while sampling is paused for a call.
     */
    int ping() throws Exception {
        pongs = 0;
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AudioMonitorService.INTENT_FILTER_AUDIO_MONITOR_PING));
        pumpUntil(100, null);
        return pongs;
    }

    void phoneState(String state) {
        // This is sent through the application rather than the local manager, so it reaches
        // receivers registered for the system phone-state action.
        app.sendBroadcast(new Intent(ACTION_PHONE_STATE_CHANGED).putExtra(EXTRA_STATE, state));
    }

    ServiceController<AudioMonitorService> start(int method, boolean attention) throws Exception {
        // Method 1 is the SMS alert and method 2 the call alert. The attention flag fills the last
        // three parameters at once, and with it on the SMS test expects vibration, notification
        // 101 and the torch.
        AudioController.getInstance(app).startAudioMonitor(false, "5551234", 50, false, method, false, attention, attention, attention);
        return startedService(app);
    }

    @Test
    public void smsAlertAfterStartupWithAttentionOncePerWindowAndStopAction() throws Exception {
        shadowOf(app).grantPermissions(SEND_SMS);
        // Muting is allowed and the trigger delay is set to 1000 ms, which is checked below with
        // 200 ms of slack (800).
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("audiomonitor_allowmuting", true)
                .putString("audiomonitor_triggerdelay", "1000").commit();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notification policy access is granted because the service switches the ringer to silent.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Registers camera "0" with a flash unit, so the alert has a torch to switch on.
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", flash);

        ServiceController<AudioMonitorService> service = start(1, true);
        // Muting happens when monitoring starts, before any alert.
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // Status 3 counts 5..1 through the start-up window, then 1.
        assertTrue(pumpUntil(7000, () -> lastStatus() == 1));
        // The first broadcast is status 3 with countdown 5, and the one before the latest is still
        // 3, so status 1 follows the countdown directly.
        assertArrayEquals(new int[]{3, 5}, statuses.get(0));
        assertEquals(3, statuses.get(statuses.size() - 2)[0]);

        amplitude = 30000;
        long loudFrom = System.currentTimeMillis();
        // The SMS comes only once the loud level has lasted through the trigger delay.
        assertTrue(pumpUntil(3000, () -> sms().getLastSentTextMessageParams() != null));
        assertTrue("trigger delay", System.currentTimeMillis() - loudFrom >= 800);
        assertEquals("5551234", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(app.getString(R.string.audiomonitor_sms_triggered), sms().getLastSentTextMessageParams().getText());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertNotNull(shadowOf(nm).getNotification(101));
        assertTrue(shadowOf(cameras).getTorchMode("0"));

        // Inside the 30 s window the sound goes on without a second alert or event.
        sms().clearLastSentTextMessageParams();
        // Another second of loud sound brings no new SMS, status 2, and still a single event row.
        pumpUntil(1000, null);
        assertNull(sms().getLastSentTextMessageParams());
        assertEquals(2, lastStatus());
        assertEquals(1, rows(app, ContentProviderContractAudioEvent.CONTENT_URI));

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Replays the foreground notification's first action as a tap would, as a second start
        // command with start id 2.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Destroying the service restores the normal ringer mode.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // The value under DbHandler key 141 must be below PERIOD after this run.
        assertTrue(new DbHandler(app).getData(141, 0L) < LicenseController.PERIOD);
        try (Cursor c = app.getContentResolver().query(ContentProviderContractAudioSession.CONTENT_URI, null, null, null, null)) {
            // Destroying the service gave the session an end time later than its start time.
            assertTrue(c.moveToFirst() && c.getLong(c.getColumnIndex("ENDTIME")) > c.getLong(c.getColumnIndex("STARTTIME")));
        }
    }

    @Test
    public void lowBatterySmsAtMostEvery20Seconds() throws Exception {
        shadowOf(app).grantPermissions(SEND_SMS);
        ServiceController<AudioMonitorService> service = start(1, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        pumpUntil(40, null);
        assertEquals(app.getString(R.string.audiomonitor_sms_low_power), sms().getLastSentTextMessageParams().getText());
        sms().clearLastSentTextMessageParams();
        // The second low-battery broadcast comes only about 40 ms after the first, inside the 20 s
        // limit, so nothing is sent.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        pumpUntil(40, null);
        assertNull(sms().getLastSentTextMessageParams());
        service.destroy();
    }

    /** The system refuses the SMS's sent report although the permission is granted. */
    @Implements(PendingIntent.class)
    public static class RefusedSentReport extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
            throw new SecurityException("refused");
        }
    }

    @Test
    @Config(shadows = RefusedSentReport.class)
    public void aRefusedSmsFallsBackToThePlainTextOnceAndSamplingGoesOn() throws Exception {
        shadowOf(app).grantPermissions(SEND_SMS);
        ServiceController<AudioMonitorService> service = start(1, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        pumpUntil(40, null);
        // The low-battery SMS fails while its sent report is created, and the single text that
        // goes out is the plain triggered text, not the low-power text.
        assertEquals("The Baby Monitor is triggered", sms().getLastSentTextMessageParams().getText());
        // One pong shows that the sampling loop survived the SecurityException.
        assertEquals(1, ping());
        service.destroy();
    }

    @Test
    public void callAlertDialsAndTheCallsEndResumesSamplingOnce() throws Exception {
        shadowOf(app).grantPermissions(SEND_SMS, CALL_PHONE);
        ServiceController<AudioMonitorService> service = start(2, false);
        // An incoming call ending while sampling runs leaves one sampling loop and one session.
        phoneState(EXTRA_STATE_RINGING);
        phoneState(EXTRA_STATE_OFFHOOK);
        phoneState(EXTRA_STATE_IDLE);
        // 700 ms of looper and real time lets the call's end be handled before the ping.
        pumpUntil(700, null);
        assertEquals(1, ping());
        assertEquals(1, rows(app, ContentProviderContractAudioSession.CONTENT_URI));

        // The start-up window is waited out before making noise, so that the trigger is not held
        // back.
        assertTrue(pumpUntil(7000, () -> lastStatus() == 1));
        amplitude = 30000;
        // peek leaves the intent in place for the get below.
        assertTrue(pumpUntil(3000, () -> shadowOf(app).peekNextStartedActivity() != null));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        // Sampling is paused while the alert call runs, so no pong comes back.
        assertEquals(0, ping());

        // The alert call ends: the manifest's CallReceiver tells the service, sampling resumes.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234"));
        phoneState(EXTRA_STATE_OFFHOOK);
        phoneState(EXTRA_STATE_IDLE);
        pumpUntil(700, null);
        assertEquals(1, ping());
        // The call method sends no SMS at any point in this test.
        assertNull(sms().getLastSentTextMessageParams());
        service.destroy();
    }
}
