package dk.torrodex.android.babymonitor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.fragments.SingleShotCameraFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: the camera proxy reports an empty path when no picture comes, on cancel and on back. */
@RunWith(RobolectricTestRunner.class)
public class SingleShotCameraProxyActivityTest {

    private final List<String> paths = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            paths.add(intent.getStringExtra(SingleShotCameraProxyActivity.BROADCAST_SINGLE_SHOT_CAMERA_IMAGE_PATH));
        }
    };
    private ActivityController<SingleShotCameraProxyActivity> controller;

    @Before
    public void listen() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(receiver, new IntentFilter(SingleShotCameraProxyActivity.INTENT_FILTER_SINGLE_SHOT_CAMERA));
        controller = Robolectric.buildActivity(SingleShotCameraProxyActivity.class).setup();
    }

    @After
    public void close() {
        controller.pause().stop().destroy(); // ends the pinger timer
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void withoutAPictureAnEmptyPathIsBroadcastAndTheScreenCloses() {
        idleFor(3000);
        assertTrue(controller.get().getFragmentManager().findFragmentById(R.id.content_frame) instanceof SingleShotCameraFragment);
        assertTrue(paths.isEmpty());

        // Robolectric's camera hands the jpeg callback no data, so the fragment reports no picture.
        idleFor(4000);
        assertEquals(Collections.singletonList(""), paths);
        assertFalse(controller.get().isFinishing());
        idleFor(500);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void cancelThenBackBroadcastOneEmptyPath() {
        controller.get().findViewById(R.id.cancelCamera).performClick();
        controller.get().onBackPressed();
        idleFor(7500);

        assertEquals(Collections.singletonList(""), paths);
        assertTrue(controller.get().isFinishing());
    }
}
