/*
 * Makes the phone itself signal an alarm by flashing the camera torch, vibrating and posting an
 * alarm notification. Flash steps and notification repeats run as timed runnables on a main-looper
 * Handler. Each kind is tagged with its own token, so a new request or disableAll cancels only
 * that kind. The opened camera and its preview texture are kept between flashes, and releaseTorch
 * or disableAll frees them. Every request stores the application context so that disableAll can
 * reach the system services later; the protected torch methods let a subclass swap the camera API.
 */
package dk.torrodex.android.babymonitor.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.activities.AudioMonitorActivity;

import java.io.IOException;
import java.util.List;

/**
 * AttentionService for devices before Lollipop: the torch is driven through the old
 * android.hardware.Camera API (flash mode torch with a running preview). Flash and notification
 * repeats are scheduled on the main thread; vibration uses a Vibrator pattern.
 */
@SuppressWarnings("deprecation")
public class AttentionServiceImpl implements AttentionService {

    private static final String TAG = AttentionServiceImpl.class.getSimpleName();

    /** Id of the alarm notification; the service's own foreground notification uses 100. */
    private static final int NOTIFICATION_ID = 101;
    /**
     * On Android O and later the channel is created again before each post; creating an existing
     * channel leaves its user-visible settings as they are.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "dk.torrodex.android.babymonitor.alarm";
    private static final String NOTIFICATION_CHANNEL_NAME = "Baby Monitor Alarm";

    /** Tokens that group the scheduled runnables, so each kind can be cancelled on its own. */
    private final Object mFlashToken = new Object();
    private final Object mNotificationToken = new Object();

    /**
     * Because the looper is the main one, every scheduled torch switch and repeated notification
     * runs on the main thread, whatever thread made the request.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Application context of the last request, used by disableAll. */
    private Context mContext;

    /**
     * Opened on the first torchOn and kept for later flashes; null whenever no camera is held.
     */
    private Camera mCamera;
    /**
     * Set only while a preview is running on the current camera; releaseCamera clears it, so a
     * reopened camera starts a new preview.
     */
    private SurfaceTexture mPreviewTexture;

    @Override
    public void flashLed(Context context, int onMs, int offMs, int count) {
        final Context appContext = remember(context);

        // A new request replaces a flash sequence that is still running.
        mHandler.removeCallbacksAndMessages(mFlashToken);
        // Turns off a torch that a cancelled sequence left lit, but keeps the camera open.
        torchOff(appContext);

        long start = SystemClock.uptimeMillis();
        // Negative times count as zero. With onMs 200 and offMs 300 the period is 500, so flash i
        // goes on at start + 500·i and off 200 ms later; a count of zero or less schedules
        // nothing.
        long period = (long) Math.max(0, onMs) + Math.max(0, offMs);
        for (int i = 0; i < count; i++) {
            // The last step releases the camera instead of only switching the torch off.
            final boolean last = i == count - 1;
            long onAt = start + i * period;
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    torchOn(appContext);
                }
            }, mFlashToken, onAt);
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if (last) {
                        releaseTorch(appContext);
                    } else {
                        torchOff(appContext);
                    }
                }
            }, mFlashToken, onAt + Math.max(0, onMs));
        }
    }

    @Override
    public void showLocalNotification(Context context, int intervalMs, int count) {
        final Context appContext = remember(context);

        // Runs even when count is zero or less, so such a call stops pending repeats but leaves a
        // notification that is already shown.
        mHandler.removeCallbacksAndMessages(mNotificationToken);
        if (count <= 0) {
            return;
        }

        // The first alert goes out at once, the repeats intervalMs apart.
        postNotification(appContext);
        long start = SystemClock.uptimeMillis();
        for (int i = 1; i < count; i++) {
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    postNotification(appContext);
                }
            }, mNotificationToken, start + (long) i * Math.max(0, intervalMs));
        }
    }

    @Override
    public void vibrate(Context context, int onMs, int offMs, int count) {
        Context appContext = remember(context);
        Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        // count is checked first, because a count of zero would build an empty pattern.
        if (vibrator == null || !vibrator.hasVibrator() || count <= 0) {
            return;
        }

        // Pattern: initial delay, then on/off pairs; the last pause is left out.
        long[] pattern = new long[count * 2];
        pattern[0] = 0;
        for (int i = 0; i < count; i++) {
            pattern[1 + 2 * i] = onMs;
            if (i < count - 1) {
                pattern[2 + 2 * i] = offMs;
            }
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                vibrator.vibrate(pattern, -1);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Not allowed to vibrate", e);
        }
    }

    @Override
    public void disableAll() {
        // Pending runnables are removed before the torch is released, so no queued torchOn can
        // reopen the camera afterwards.
        mHandler.removeCallbacksAndMessages(mFlashToken);
        mHandler.removeCallbacksAndMessages(mNotificationToken);

        Context context = mContext;
        // mContext stays null until flashLed, showLocalNotification or vibrate has been called.
        if (context == null) {
            // Nothing was ever started.
            return;
        }

        releaseTorch(context);

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (SecurityException e) {
                Log.e(TAG, "Not allowed to cancel vibration", e);
            }
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Turns the torch on. Overridden where a newer camera API is available.
     */
    protected void torchOn(Context context) {
        try {
            if (mCamera == null) {
                // Camera.open opens the first back-facing camera and returns null when there is
                // none.
                mCamera = Camera.open();
                if (mCamera == null) {
                    // No back-facing camera.
                    return;
                }
            }

            Camera.Parameters parameters = mCamera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                Log.d(TAG, "Camera has no torch mode");
                // The camera is let go so it is not held to no purpose; the next torchOn opens it
                // and checks again.
                releaseCamera();
                return;
            }
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(parameters);

            // Many devices light the torch only while a preview runs.
            if (mPreviewTexture == null) {
                mPreviewTexture = new SurfaceTexture(0);
                mCamera.setPreviewTexture(mPreviewTexture);
                mCamera.startPreview();
            }
        } catch (RuntimeException | IOException e) {
            // Camera in use by another app, or no camera permission.
            Log.e(TAG, "Could not turn the torch on", e);
            // Clears the half-open state, so the next flash starts over with a fresh open.
            releaseCamera();
        }
    }

    /**
     * Turns the torch off but keeps the camera for the next flash.
     */
    protected void torchOff(Context context) {
        // There is nothing to switch off before the first flash or after a failure has released
        // the camera.
        if (mCamera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not turn the torch off", e);
            releaseCamera();
        }
    }

    /**
     * Turns the torch off and gives the camera back.
     */
    protected void releaseTorch(Context context) {
        torchOff(context);
        releaseCamera();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (RuntimeException e) {
                Log.e(TAG, "Could not stop preview", e);
            }
            // The camera is released even when stopPreview threw.
            mCamera.release();
            mCamera = null;
        }
        if (mPreviewTexture != null) {
            mPreviewTexture.release();
            mPreviewTexture = null;
        }
    }

    private Context remember(Context context) {
        // The application context is stored and captured by the runnables, so no activity is held;
        // the given context is used if it has no application context.
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        mContext = appContext;
        return appContext;
    }

    private void postNotification(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        // Tapping the alarm opens the monitor screen.
        Intent intent = new Intent(context, AudioMonitorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code NOTIFICATION_ID plus FLAG_UPDATE_CURRENT makes every repeat reuse one
        // PendingIntent. FLAG_IMMUTABLE is added from Android M, the first release that has it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, flags);

        Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.audiomonitor_status_triggered))
                .setTicker(context.getString(R.string.audiomonitor_status_triggered))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                .setOnlyAlertOnce(false)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();

        try {
            // The fixed id makes repeats replace the notification rather than stack, and it is the
            // id disableAll cancels.
            notificationManager.notify(NOTIFICATION_ID, notification);
        } catch (SecurityException e) {
            // POST_NOTIFICATIONS not granted (Android 13 and later).
            Log.e(TAG, "Not allowed to post the alarm notification", e);
        }
    }
}
