/*
 * Tests the camera proxy screen, which hosts a single-shot camera fragment and reports the result
 * by a local broadcast. Each broadcast's path extra is collected, and the expected result is a
 * single broadcast per run: the saved file's path, or an empty path when no picture arrives, the
 * save fails or the shot is cancelled. Timing is driven by idling the main looper, with the shot
 * due about 7 s after start; the background save is awaited separately. The receiver is registered
 * before the activity is built and removed after it is destroyed.
 */
package dk.torrodex.android.babymonitor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.fragments.SingleShotCameraFragment;
import dk.torrodex.android.babymonitor.services.AudioMonitorServiceTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera proxy reports the saved picture's path, or an empty path when no picture comes or is saved. */
@RunWith(RobolectricTestRunner.class)
public class SingleShotCameraProxyActivityTest {

    /**
     * Holds each broadcast path in arrival order, so one list can show both the value and the
     * number of broadcasts.
     */
    private final List<String> paths = new ArrayList<>();
    /**
     * The path extra is recorded even when it is missing, which would appear as null and fail the
     * comparison with an empty path.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            paths.add(intent.getStringExtra(SingleShotCameraProxyActivity.BROADCAST_SINGLE_SHOT_CAMERA_IMAGE_PATH));
        }
    };
    private ActivityController<SingleShotCameraProxyActivity> controller;

    @Before
    public void listen() {
        // Registered before setup, so a broadcast sent early in the activity's life is not missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(receiver, new IntentFilter(SingleShotCameraProxyActivity.INTENT_FILTER_SINGLE_SHOT_CAMERA));
        controller = Robolectric.buildActivity(SingleShotCameraProxyActivity.class).setup();
    }

    @After
    public void close() {
        // Tears down whichever controller the test ended with, including the one rebuilt mid-test.
        controller.pause().stop().destroy(); // ends the pinger timer
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock and runs everything that falls due, which drives the
        // fragment's timers without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A camera that hands the jpeg callback a picture. */
    @Implements(Camera.class)
    public static class CameraWithPicture extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A real 64 × 48 bitmap compressed at quality 80 gives valid JPEG bytes for the save
            // to write.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
            // Only the jpeg callback is called, synchronously and with a null camera; the shutter
            // and raw callbacks are ignored.
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /** Runs to the picture (7 s) and waits for the background save to broadcast. */
    private void awaitBroadcast() throws Exception {
        // Idling past the 7 s mark triggers the picture; the save then runs off the main thread,
        // so the looper alone cannot await it.
        idleFor(7000);
        // Polls through pumpUntil, with 5000 as its limit, until a path has been broadcast.
        AudioMonitorServiceTest.pumpUntil(5000, () -> !paths.isEmpty());
    }

    @Test
    @Config(shadows = CameraWithPicture.class)
    public void aSavedPictureBroadcastsItsPathAndAFailedSaveAnEmptyOne() throws Exception {
        // The picture is expected under the app's private imageDir as babymonitor.jpeg.
        File saved = new File(RuntimeEnvironment.getApplication().getDir("imageDir", Context.MODE_PRIVATE), "babymonitor.jpeg");
        awaitBroadcast();
        assertEquals(Collections.singletonList(saved.getAbsolutePath()), paths);
        // A non-empty file confirms that the JPEG bytes were actually written.
        assertTrue(saved.length() > 0);

        // A directory in the picture's place makes the save fail.
        assertTrue(saved.delete() && saved.mkdir());
        paths.clear();
        // The first activity is destroyed so its timers stop and cannot broadcast a second time.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(SingleShotCameraProxyActivity.class).setup();
        awaitBroadcast();
        // Because the path is a directory, the write fails, and exactly one empty path is
        // broadcast.
        assertEquals(Collections.singletonList(""), paths);
    }

    @Test
    public void withoutAPictureAnEmptyPathIsBroadcastAndTheScreenCloses() {
        idleFor(3000);
        // Three seconds in, the camera fragment is in place and nothing has been reported.
        assertTrue(controller.get().getFragmentManager().findFragmentById(R.id.content_frame) instanceof SingleShotCameraFragment);
        assertTrue(paths.isEmpty());

        // Robolectric's camera hands the jpeg callback no data, so the fragment reports no picture.
        idleFor(4000);
        assertEquals(Collections.singletonList(""), paths);
        // At 7 s the empty path is out but the screen is still open; it finishes within the next
        // 500 ms.
        assertFalse(controller.get().isFinishing());
        idleFor(500);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void cancelThenBackBroadcastOneEmptyPath() {
        controller.get().findViewById(R.id.cancelCamera).performClick();
        controller.get().onBackPressed();
        // Idling past the normal shot time shows that a cancelled shot does not report later.
        idleFor(7500);

        // Cancel and back together still produce just one empty path, so a second close request
        // adds no broadcast.
        assertEquals(Collections.singletonList(""), paths);
        assertTrue(controller.get().isFinishing());
    }
}
