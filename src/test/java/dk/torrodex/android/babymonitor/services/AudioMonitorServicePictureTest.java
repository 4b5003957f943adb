/*
 * Tests the picture path of AudioMonitorService under Robolectric. Monitoring is started through
 * AudioController, the service is built from the intent that call started, and a picture path is
 * then broadcast locally as the camera proxy does. With ImageReceiverServer listening, the upload
 * runs on a real thread, the SMS carries a link that serves a resized copy, and the number is then
 * called. With no picture, or with no server, the SMS is text only. A loud microphone with no
 * picture ends in the guard's plain SMS.
 */
package dk.torrodex.android.babymonitor.services;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.SmsManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.activities.SingleShotCameraProxyActivity;
import dk.torrodex.android.babymonitor.controllers.AudioController;
import dk.torrodex.android.babymonitor.utils.Utils;
import imagereceiver.ImageReceiverServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The picture alert from the running service to the image receiver and the SMS. */
@RunWith(RobolectricTestRunner.class)
public class AudioMonitorServicePictureTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
    /**
     * Set by startMonitoring and destroyed in stop(); a test that never starts monitoring leaves
     * it null.
     */
    private ServiceController<AudioMonitorService> service;

    @Before
    public void grant() throws Exception {
        sms.clearLastSentTextMessageParams(); // SmsManager.getDefault() outlives a test
        // LocalBroadcastManager outlives a test too, and hands receivers its first application as
        // context: the service's receiver reads the unique key through it.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static singleton makes the next getInstance build a fresh manager bound to
        // this test's application.
        instance.set(null, null);
        // CALL_PHONE is needed because call method 2 ends in a phone call after the SMS.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE);
    }

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
        // The second test depends on no image receiver running, so a server started in another
        // test is stopped here.
        ImageReceiverServer.stop();
    }

    /** Starts monitoring as the setup screen does: picture on, call method (2). */
    private void startMonitoring() {
        // The SMS and call assertions depend on the number, the true picture flag and method 2;
        // the other arguments are not examined here.
        AudioController.getInstance(app).startAudioMonitor(false, "12345678", 50, true, 2, false, false, false, false);
        // startAudioMonitor only asks the app to start the service, so the started intent is taken
        // from the shadow application and the service is created and started with start id 1.
        service = Robolectric.buildService(AudioMonitorService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    /** Broadcasts a picture path as SingleShotCameraProxyActivity does once it has saved the picture. */
    private void broadcastPicturePath(String path) {
        // The service's receiver runs from the main looper, which is why each test idles the
        // looper after broadcasting.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(SingleShotCameraProxyActivity.INTENT_FILTER_SINGLE_SHOT_CAMERA)
                .putExtra(SingleShotCameraProxyActivity.BROADCAST_SINGLE_SHOT_CAMERA_IMAGE_PATH, path));
    }

    private String savedPicture() throws Exception {
        // A real 640x480 blue JPEG in the app's imageDir gives the upload real data, and its
        // served copy is checked for size later.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        File file = new File(app.getDir("imageDir", 0), "babymonitor.jpeg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file.getAbsolutePath();
    }

    /** Runs the main looper until done, for at most 20 s of real time (the upload runs on a real thread). */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // The bound is real time because the upload thread is not driven by the paused looper, and
        // each pass idles the main looper so that work posted from that thread gets run.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a result reached on the last pass
        // still counts.
        return done.getAsBoolean();
    }

    private String lastSms() {
        ShadowSmsManager.TextSmsParams params = sms.getLastSentTextMessageParams();
        // This is null until a text has been sent since the last clear.
        return params == null ? null : params.getText();
    }

    @Test
    public void savedPictureIsUploadedTheSmsLinkServesItAndTheNumberIsCalled() throws Exception {
        // With the receiver running, the upload can succeed and the link in the SMS can be fetched
        // back below.
        ImageReceiverServer.start(8765);
        startMonitoring();

        broadcastPicturePath(savedPicture());

        assertTrue(waitFor(() -> lastSms() != null));
        // The expected link is the url_image_link resource filled with "1" as the image number and
        // the device's unique key.
        String link = app.getString(R.string.url_image_link, "1", Utils.getUniqueKey(app));
        // The SMS is the triggered text, the image-link text and the link, joined by single
        // spaces.
        assertEquals(app.getString(R.string.audiomonitor_sms_triggered) + " "
                + app.getString(R.string.audiomonitor_sms_triggered_imagelink) + " " + link, lastSms());
        assertEquals("12345678", sms.getLastSentTextMessageParams().getDestinationAddress());
        Bitmap served = BitmapFactory.decodeStream(new URL(link).openStream());
        // 480 pixels go in and 320 come out, so the link serves a resized copy rather than the raw
        // upload.
        assertEquals(320, served.getHeight());

        // Looper time is advanced 500 ms before the call is looked for, so a delayed call posted
        // after the SMS has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:12345678", call.getDataString());
    }

    @Test
    public void noPictureOrAFailedUploadGivesATextOnlySms() throws Exception {
        startMonitoring();
        String textOnly = app.getString(R.string.audiomonitor_sms_triggered);

        // An empty path means no picture, and the text-only SMS comes from the main looper, so a
        // single idle is enough.
        broadcastPicturePath("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(textOnly, lastSms());

        // No image receiver runs: the upload fails.
        sms.clearLastSentTextMessageParams();
        // Now a real picture is sent with nothing listening, so the upload fails on its thread and
        // the SMS falls back to the triggered text alone.
        broadcastPicturePath(savedPicture());
        assertTrue(waitFor(() -> lastSms() != null));
        assertEquals(textOnly, lastSms());
    }

    @Test
    public void aTriggerOpensTheCameraAndTheGuardTextsWhenNoPictureComes() throws Exception {
        // Each read fills the buffer with a full-scale square wave of plus and minus 30000, so the
        // level is loud from the first sample.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (i % 2 == 0 ? 30000 : -30000);
                }
                try {
                    // Each read takes size/8 ms, so for example 1600 samples take 200 ms, which
                    // keeps the service's real-time start-up and trigger timing as on a device.
                    Thread.sleep(size / 8); // 8000 samples a second
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so that the sampling thread can still see it
                    // when the service stops it.
                    Thread.currentThread().interrupt();
                }
                // Reports all the requested samples as read.
                return size;
            }
        });
        startMonitoring();

        // Loud from the start: the trigger comes after the 5 s start-up (real time).
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        // Waiting with peek leaves the intent in place, and get then takes it.
        assertEquals(SingleShotCameraProxyActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // One second short of PICTURE_GUARD_TIMEOUT in looper time, with no picture path received,
        // no SMS may have been sent yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioMonitorService.PICTURE_GUARD_TIMEOUT - 1000));
        assertNull(lastSms());
        // The last second crosses the timeout, and the guard then sends the plain triggered text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(app.getString(R.string.audiomonitor_sms_triggered), lastSms());
    }
}
