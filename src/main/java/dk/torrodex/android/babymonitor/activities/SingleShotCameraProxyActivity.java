/*
 * Wakes the device, shows over the lock screen, takes one camera picture and reports the result to
 * other components through local broadcasts. The timing is fixed: after 3 s, and only if the
 * window is actually shown, a SingleShotCameraFragment is added. After another 4 s it is asked for
 * a snapshot, which a background task writes to a private JPEG file. The file path, or an empty
 * string on cancel, back, a missing bitmap or a save failure, is sent once through
 * sendBroadcastAndFinish, guarded by mFinished. The activity then finishes 500 ms later. While
 * resumed, a timer also sends a ping broadcast every second.
 */
package dk.torrodex.android.babymonitor.activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.fragments.SingleShotCameraFragment;
import dk.torrodex.android.babymonitor.services.Analytics;
import dk.torrodex.android.babymonitor.services.AnalyticsImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SingleShotCameraProxyActivity extends Activity {

    private static final String TAG = "ContentValues";

    /**
     * Action of the result broadcast; its only extra, under
     * BROADCAST_SINGLE_SHOT_CAMERA_IMAGE_PATH, is the saved file's absolute path, or an empty
     * string when no image was saved.
     */
    public static final String INTENT_FILTER_SINGLE_SHOT_CAMERA = "INTENT_FILTER_SINGLE_SHOT_CAMERA";
    public static final String BROADCAST_SINGLE_SHOT_CAMERA_IMAGE_PATH = "BROADCAST_SINGLE_SHOT_CAMERA_IMAGE_PATH";

    /**
     * Action of the periodic ping broadcast, which carries no extras and is sent only between
     * onResume and onPause.
     */
    public static final String INTENT_FILTER_SINGLE_SHOT_PING = "INTENT_FILTER_SINGLE_SHOT_PING";


    private Handler mHandler;
    private Runnable mRunnable;
    private TextView mStatusText;
    private Button mCancelButton;

    /**
     * Set on the first call to sendBroadcastAndFinish so that cancel, back and the snapshot result
     * together produce a single broadcast and a single finish.
     */
    private boolean mFinished = false;

    private Timer mPingerTimer;
    private PingerTask mPingerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e(TAG, "BM Single shot camera proxy oncreate: Take picture");

        Analytics analytics = new AnalyticsImpl();
        analytics.init(this, getString(R.string.analytics_id));
        analytics.logEvent(this, "Show single shot camera proxy activity");


        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        analytics.logEvent(this, "Take picture");

        mHandler = new Handler();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Together these flags let the window appear over the keyguard, dismiss it, switch the
        // screen on and keep it on while the picture is taken.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.e(TAG, "BM onCreate proxy activity " + getWindow().getDecorView().getRootView().isShown() );

        setContentView(R.layout.activity_singleshotcameraproxy);

        mStatusText = (TextView) findViewById(R.id.statusTextView);
        mCancelButton = (Button) findViewById(R.id.cancelCamera);
        mStatusText.setText(R.string.camera_preparing);

        mRunnable = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "BM Open camera from proxy !" + getWindow().getDecorView().getRootView().isShown());
                // A window that still is not shown after 3 s ends the activity here without any
                // result broadcast.
                if (getWindow().getDecorView().getRootView().isShown()) {
                    final SingleShotCameraFragment singleShotCameraFragment = SingleShotCameraFragment.newInstance();

                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.content_frame, singleShotCameraFragment);
                    // Allows the commit even after the activity state has been saved, where a
                    // plain commit would throw, at the cost of losing this fragment on restore.
                    fragmentTransaction.commitAllowingStateLoss();

                    // The snapshot is requested 4 s after the fragment is added, that is about 7 s
                    // after onCreate, and only if the window is still shown then.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getWindow().getDecorView().getRootView().isShown()) {
                                if (singleShotCameraFragment != null) {
                                    mStatusText.setText(R.string.camera_taking_picture);
                                    singleShotCameraFragment.takePicture(new SingleShotCameraFragment.OnSingleShotCameraListener() {
                                        @Override
                                        public void onCameraSnapshot(Bitmap bitmap) {
                                            mStatusText.setText(R.string.camera_sending_picture);
                                            // A null bitmap is reported immediately as an empty
                                            // path; a real bitmap is compressed off the main
                                            // thread first.
                                            if (bitmap != null) {
                                                new CompressAndSaveImageAsyncTask().execute(bitmap);
                                            } else {
                                                sendBroadcastAndFinish("");
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }, 4000);
                } else {
                    Log.e(TAG, "BM Call finish");
                    finish();
                }
            }
        };


        // Delay taking the picture until the activity is shown on screen.
        mHandler.postDelayed(mRunnable, 3000);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBroadcastAndFinish("");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // A cancelled Timer cannot take new tasks, so a fresh Timer and task are created on every
        // resume.
        mPingerTimer = new Timer();
        mPingerTask = new PingerTask();
        mPingerTask.scheduledExecutionTime();
        // First ping after 2000 ms, then one every 1000 ms on the timer's own thread until onPause
        // cancels it.
        mPingerTimer.schedule(mPingerTask, 2000L, 1000L);

    }

    @Override
    public void onPause() {
        super.onPause();

        mPingerTimer.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes only the pending 3 s runnable; callbacks that it already posted on other
        // handlers are not removed here.
        if (mRunnable != null) mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super has already called finish; the broadcast still tells receivers that no image was
        // taken, and mFinished blocks any later result.
        sendBroadcastAndFinish("");
    }

    /**
     * Only the first call has any effect. For example, if the cancel button is tapped first, a
     * snapshot that arrives later is ignored and its path is never sent.
     */
    private void sendBroadcastAndFinish(String imagePath) {
        if (!mFinished) {
            mFinished = true;

            Intent broadCast = new Intent(INTENT_FILTER_SINGLE_SHOT_CAMERA);
            broadCast.putExtra(BROADCAST_SINGLE_SHOT_CAMERA_IMAGE_PATH, imagePath);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadCast);

            Log.e(TAG, "BM send broadcast and finish");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Finish after a short delay
                    finish();
                }
            }, 500);
        }
    }

    /**
     * Writes the first bitmap as JPEG at quality 80 to a fixed file name in the app-private
     * "imageDir" directory, replacing the previous picture, and returns its absolute path. It
     * returns an empty string if the task is cancelled, compress reports false, any exception is
     * thrown, or closing the stream fails.
     */
    private class CompressAndSaveImageAsyncTask extends AsyncTask<Bitmap, Void, String> {
        @Override
        protected String doInBackground(Bitmap... bitmap) {
            if (!isCancelled()) {
                ContextWrapper cw = new ContextWrapper(getApplicationContext());
                // Private app directory "imageDir"
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                File mypath = new File(directory, "babymonitor.jpeg");

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(mypath);
                    // Use the compress method on the BitMap object to write image to the OutputStream
                    long timestamp = System.currentTimeMillis();
                    boolean result = bitmap[0].compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    Log.e(TAG, "BM Image saved: " + (System.currentTimeMillis() - timestamp) + " " + result);
                    if (!result) return "";
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                } finally {
                    try {
                        if (fos != null) fos.close();
                    } catch (IOException e) {
                        Log.e(TAG, "IOException", e);
                        // A return inside finally replaces any earlier result, so a failed close
                        // yields an empty path even after a successful compress.
                        return "";
                    }
                }

                return directory.getAbsolutePath() + File.separator + "babymonitor.jpeg";
            } else {
                return "";
            }
        }


        @Override
        protected void onPostExecute(String path) {
            Log.e(TAG, "BM onPostExecute " + path);
            sendBroadcastAndFinish(path);
        }
    }

    class PingerTask extends TimerTask {
        @Override
        public void run() {
            Intent broadCast = new Intent(INTENT_FILTER_SINGLE_SHOT_PING);
            LocalBroadcastManager.getInstance(SingleShotCameraProxyActivity.this).sendBroadcast(broadCast);

        }
    }
}
