/*
 * Hosts a form fragment for logging an audio session by hand. When the fragment reports a start,
 * an end and a note through onSaveAudioSession, the activity stores one session and one event
 * stamped at the end time through AudioLogService, then closes. The service is created in onCreate
 * before the fragment is added, so it is ready before any save callback arrives.
 */
package dk.torrodex.android.babymonitor.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.fragments.AddAudioSessionFragment;
import dk.torrodex.android.babymonitor.models.AudioEvent;
import dk.torrodex.android.babymonitor.models.AudioSession;
import dk.torrodex.android.babymonitor.services.Analytics;
import dk.torrodex.android.babymonitor.services.AnalyticsImpl;
import dk.torrodex.android.babymonitor.services.AudioLogService;

import java.util.Date;

public class AddAudioSessionActivity extends BaseActivity implements AddAudioSessionFragment.OnAddAudioSessionFragmentListener {
    private final static String TAG = AudioSessionListActivity.class.getSimpleName();
    private Toolbar mToolBar;
    private static final String FRAGMENT_AUDIOLOG_TAG = "FRAGMENT_AUDIOLOG_TAG";
    private AudioLogService mAudioLogService;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Analytics analytics = new AnalyticsImpl();
        analytics.init(this, getString(R.string.analytics_id));
        analytics.logEvent(this,"Show add audio session activity");

        // setScreen must run before setContentView, because Android rejects requestWindowFeature
        // once content has been added.
        setScreen();
        setContentView(R.layout.activity_addaudiosession);
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        mToolBar.setTitle("");

        mAudioLogService = new AudioLogService(this);

        AddAudioSessionFragment addAudioSessionFragment = AddAudioSessionFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fft = fragmentManager.beginTransaction();
        fft.add(R.id.content_frame, addAudioSessionFragment, FRAGMENT_AUDIOLOG_TAG);
        fft.commit();

        onCreateNavigationAndToolbar(true);


        // Keeps the soft keyboard closed when the form opens, so it does not cover the fields
        // until the user taps one.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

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
        return getString(R.string.addaudiosessionactivity_title);
    }

    @Override
    public void setScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE); //will hide the title
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // only portrait
    }

    @Override
    public void onSaveAudioSession(Date startDate, Date endDate, String note) {

        // Dates become epoch milliseconds through getTime, and the session returned by the insert
        // supplies the id that links the event to it.
        AudioSession audioSession = mAudioLogService.insertAudioSession(startDate.getTime(), endDate.getTime(),note);

        //create a single audio event for the audio session
        AudioEvent audioEvent = new AudioEvent();
        // The single event is stamped at the end of the session: a session from 10:00 to 10:45
        // gets one event at the 10:45 millisecond value.
        audioEvent.setEventTime(endDate.getTime());
        audioEvent.setAudioSessionId(audioSession.getId());

        mAudioLogService.insertAudioEvent(audioEvent);

        // Finishing right after both inserts closes the form, so a second save cannot come from
        // this screen.
        AddAudioSessionActivity.this.finish();


    }

    @Override
    protected int getSelfNavDrawerItem() {
        return R.id.menuLogging;
    }

    /**
     * Purchase changes do not affect this screen, so the update is ignored.
     */
    @Override
    public void purchaseUpdated(boolean isPremium) {
        //do nothing
    }


}
