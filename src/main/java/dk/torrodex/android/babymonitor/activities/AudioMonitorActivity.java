/*
 * Full-screen view of live audio monitoring. AudioController pushes measurements to this activity
 * while it is registered as listener, between onResume and onPause, and they are forwarded to the
 * fragment only while it is visible. On resume the controller is asked whether its service runs,
 * and the activity finishes if it does not. For users without the premium flag an interstitial ad
 * is loaded at creation and shown when detection is stopped through stopAudioDetection. Back
 * presses go to the fragment when it is present.
 */
package dk.torrodex.android.babymonitor.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.controllers.AudioController;
import dk.torrodex.android.babymonitor.fragments.AudioMonitorFragment;
import dk.torrodex.android.babymonitor.services.Analytics;
import dk.torrodex.android.babymonitor.services.AnalyticsImpl;
import dk.torrodex.android.babymonitor.services.DbHandler;
import dk.torrodex.android.babymonitor.services.PreferenceHandler;
import dk.torrodex.android.babymonitor.utils.Utils;

public class AudioMonitorActivity extends BaseActivity implements AudioController.OnAudioControllerListener, AudioMonitorFragment.OnAudioMonitorInterface {

    private final static String TAG = AudioMonitorActivity.class.getSimpleName();
    private AudioMonitorFragment mAudioMonitorFragment;
    private static final String TAG_AUDIO_MONITOR_FRAGMENT = "TAG_AUDIO_MONITOR_FRAGMENT";
    private Toolbar mToolBar;
    private DbHandler mDbHandler;
    private AudioController mAudioController;
    private InterstitialAd mInterstitialAd;
    private PreferenceHandler mPreferenceHandler;
    private boolean mIsPremium = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Analytics analytics = new AnalyticsImpl();
        analytics.init(this, getString(R.string.analytics_id));
        analytics.logEvent(this,"Show audio monitor activity");

        mAudioController = AudioController.getInstance(this);

        setContentView(R.layout.activity_audiomonitor);

        mDbHandler = new DbHandler(this);

        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        mToolBar.setTitle("");
        // The toolbar is hidden so the monitor fragment fills the screen.
        mToolBar.setVisibility(View.GONE);

        mAudioMonitorFragment = AudioMonitorFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fft = fragmentManager.beginTransaction();
        // replace swaps out whatever already sits in content_frame; commitAllowingStateLoss lets
        // the commit go through even after state was saved, at the cost that the change may be
        // missing after a restore.
        fft.replace(R.id.content_frame, mAudioMonitorFragment, TAG_AUDIO_MONITOR_FRAGMENT);
        fft.commitAllowingStateLoss();

        mPreferenceHandler = new PreferenceHandler(this);

        // 142 is the premium flag key in the local store
        mIsPremium = mDbHandler.getData(142,false);
        // The ad is only created for non-premium users, so mInterstitialAd stays null for premium
        // users and stopAudioDetection must check for null.
        if(!mIsPremium) {

            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            mInterstitialAd.loadAd(createAdRequest());
        }

        // The flag holds the screen on only while this window is showing; it is not cleared
        // anywhere in this class.
        if (Utils.keepScreenOnWhileMonitoring()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }


    }

    @Override
    public void onResume() {
        super.onResume();


        syncNavigationAndToolbar();
        // Registration here and removal in onPause mean measurements are only delivered while the
        // activity is in the foreground.
        mAudioController.registerAudioControllerListener(AudioMonitorActivity.this);

        mAudioController.isAudioControllerServiceRunning(new AudioController.OnAudioControllerActiveCallback() {
            @Override
            public void isRunning(boolean isAudioDetectionOngoing) {
                if (!isAudioDetectionOngoing) {
                    Log.e(TAG,"BM Not running");
                    // The callback is not assumed to run on the main thread, so finish is posted
                    // to the UI thread.
                    AudioMonitorActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AudioMonitorActivity.this.finish();
                        }
                    });
                }

            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG,"BM onPause");
        mAudioController.unRegisterAudioControllerListener();

    }

    @Override
    public void onBackPressed() {

        AudioMonitorFragment audioMonitorFragment =
                (AudioMonitorFragment) getSupportFragmentManager().findFragmentByTag(TAG_AUDIO_MONITOR_FRAGMENT);
        // When the fragment is found it handles back itself, and detection is stopped here only if
        // the fragment is missing.
        if (audioMonitorFragment != null) {
            audioMonitorFragment.backPressed();
        } else {
            stopAudioDetection();
            super.onBackPressed();
        }


    }


    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    private void stopAudioDetection() {
        mAudioController.stopAudioMonitor();

        // The ad is shown only when it has finished loading; one still loading at stop time is
        // silently skipped.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded() && !mIsPremium ) {
            mInterstitialAd.show();
        }

    }

    @Override
    public void purchaseUpdated(boolean isPremium) {
        //do nothing
    }

    @Override
    public void onAudioMeasurement(final int value, int left, int right, int movement, boolean isNoise, long duration) {

        // Updates for a fragment that is not visible are dropped, not queued.
        if (mAudioMonitorFragment != null && mAudioMonitorFragment.isVisible()) {
            // The fragment takes duration before isNoise, the reverse of the order in this
            // callback.
            mAudioMonitorFragment.setAudioPressureValue(value, left, right, movement, duration, isNoise);
        }
    }

    @Override
    public void onAudioMeasurementStopped() {
        Log.e(TAG,"BM onAudioMeasurementStopped");
        // The measurement already ended, so the activity closes without calling stopAudioDetection
        // and without showing an ad.
        finish();
    }

    @Override
    public void onStopAudioMonitorService() {
        Log.e(TAG,"BM onStopAudioMonitorService");
        // Stopping first lets the interstitial appear as the activity closes.
        stopAudioDetection();
        finish();
    }


}
