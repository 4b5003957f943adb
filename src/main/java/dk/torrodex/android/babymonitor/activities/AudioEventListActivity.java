/*
 * Shows the audio events of one session, which the caller passes as a serializable intent extra
 * under BUNDLE_AUDIOSESSION. With the extra present, a list fragment is built for that session on
 * first creation. Without it, the activity logs an error and finishes without setting up
 * navigation.
 */
package dk.torrodex.android.babymonitor.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.fragments.AudioEventListFragment;
import dk.torrodex.android.babymonitor.models.AudioSession;
import dk.torrodex.android.babymonitor.services.Analytics;
import dk.torrodex.android.babymonitor.services.AnalyticsImpl;

public class AudioEventListActivity extends BaseActivity implements AudioEventListFragment.OnAudioEventListFragmentListener {
    private final static String TAG = AudioEventListActivity.class.getSimpleName();
    private Toolbar mToolBar;
    private static final String FRAGMENT_AUDIOEVENT_TAG = "FRAGMENT_AUDIOEVENT_TAG";
    /**
     * Public so that callers can use the same key when they put the session into the intent.
     */
    public static final String BUNDLE_AUDIOSESSION = "BUNDLE_AUDIOSESSION";
    private AudioSession mAudioSession;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Analytics analytics = new AnalyticsImpl();
        analytics.init(this, getString(R.string.analytics_id));
        analytics.logEvent(this,"Show event list activity");


        // setScreen must run before setContentView, because Android rejects requestWindowFeature
        // once content has been added.
        setScreen();
        setContentView(R.layout.activity_audioevent);
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        mToolBar.setTitle("");

        if(getIntent().hasExtra(BUNDLE_AUDIOSESSION)) {
            //get the audio session out of the bundle
            mAudioSession = (AudioSession) getIntent().getSerializableExtra(BUNDLE_AUDIOSESSION);

            // A recreated activity gets its list fragment back from the saved state.
            if (savedInstanceState == null) {
                // The fragment receives the session itself, so it lists only that session's
                // events.
                AudioEventListFragment audioEventListFragment = AudioEventListFragment.newInstance(mAudioSession);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fft = fragmentManager.beginTransaction();
                fft.add(R.id.content_frame, audioEventListFragment, FRAGMENT_AUDIOEVENT_TAG);
                fft.commit();
            }

            onCreateNavigationAndToolbar(true);

        } else { //we need to have a bundle
            // finish only marks the activity to close after onCreate returns, so the log line
            // below still runs and the navigation setup is skipped.
            finish();
            Log.e(TAG,"No AudioSession object in bundle found");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        syncNavigationAndToolbar();

    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    protected String getToolbarTitle() {
        return getString(R.string.audioeventlistactivity_title);
    }

    @Override
    public void setScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE); //will hide the title
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // only portrait
    }

    @Override
    public void onAllAudioEventsDeleted() {
        // Deleting every event only writes a log entry; the activity stays open and shows the
        // emptied list.
        Log.d(TAG,"All audio events deleted");
    }

    @Override
    protected int getSelfNavDrawerItem() {
        // Reports the logging menu entry as the drawer item that belongs to this screen.
        return R.id.menuLogging;
    }

    @Override
    public void purchaseUpdated(boolean isPremium) {
        //do nothing
    }


}
