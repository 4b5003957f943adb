/*
 * Shows the list of audio session records inside a fragment that is added on every resume and
 * removed on every pause, so each return to the screen builds a fresh list. On creation it logs an
 * analytics event, locks the window to portrait with no title, and sets up the drawer and toolbar
 * through BaseActivity. If the launching intent carries BUNDLE_OPEN_ADD_SESSION as true, the
 * add-session screen opens straight away. Fragment callbacks lead either to
 * AudioEventListActivity, with the chosen session as an extra, or to the add-session screen.
 */
package dk.torrodex.android.babymonitor.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.fragments.AudioSessionListFragment;
import dk.torrodex.android.babymonitor.models.AudioSession;
import dk.torrodex.android.babymonitor.services.Analytics;
import dk.torrodex.android.babymonitor.services.AnalyticsImpl;

/**
 * Home screen which will list all session records
 *
 *
 */
public class AudioSessionListActivity extends BaseActivity implements AudioSessionListFragment.OnAudioSessionListFragmentListener {

    private static final String TAG = AudioSessionListActivity.class.getSimpleName();
    private static final String BUNDLE_AUDIOSESSION = "BUNDLE_AUDIOSESSION";
    public static final String BUNDLE_OPEN_ADD_SESSION = "BUNDLE_ADD_SESSION";

    private static final String FRAGMENT_AUDIOLOG_TAG = "FRAGMENT_AUDIOLOG_TAG";
    private AudioSessionListFragment mAudioSessionListFragment;

    private Toolbar mToolBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics an = new AnalyticsImpl();
        an.init(this, getString(R.string.analytics_id));
        an.logEvent(this, "Show audio monitor session activity");
        // setScreen must run before setContentView, because Android only accepts
        // requestWindowFeature before content is set.
        setScreen();
        setContentView(R.layout.activity_audiosession);

        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar starts untitled; syncNavigationAndToolbar in onResume later sets "Logs"
        // through the action bar.
        mToolBar.setTitle("");


        /**
         * Check for bundles
         */
        boolean openAddSession = false;
        Bundle args = getIntent().getExtras();

        // With no extras, or extras without the key, openAddSession stays false and only the list
        // is shown.
        if (args != null && args.containsKey(BUNDLE_OPEN_ADD_SESSION)) {
            openAddSession = args.getBoolean(BUNDLE_OPEN_ADD_SESSION);
        }

        // Passing true shows the drawer indicator rather than a plain up arrow.
        onCreateNavigationAndToolbar(true);

        if (openAddSession) {
            // The add screen is started on top of this one, so leaving it returns to the list.
            addAudioSession();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        syncNavigationAndToolbar();

        // A new fragment is created on each resume; onPause removes it again, so content_frame
        // holds one list fragment at a time.
        mAudioSessionListFragment = AudioSessionListFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, mAudioSessionListFragment, FRAGMENT_AUDIOLOG_TAG);
        transaction.commit();
    }

    @Override
    public void onPause() {
        super.onPause();


        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Removes the instance added in the matching onResume.
        transaction.remove(mAudioSessionListFragment);
        transaction.commit();
    }

    @Override
    public void setScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected int getSelfNavDrawerItem() {
        return R.id.menuLogging;
    }

    @Override
    protected String getToolbarTitle() {
        return "Logs";
    }

    /** Implementation of BaseActivity **/

    @Override
    public boolean accessAllowed() {
        // Returning true means BaseActivity's drawer gating never blocks items while this screen
        // is shown.
        return true;
    }

    @Override
    public void purchaseUpdated(boolean premium) {

    }


    /**
     * Start new activity for a fresh clean screen
     */
    private void addAudioSession() {
        startActivity(new Intent(this, AddAudioSessionActivity.class));
    }

    /**
     * Show events for this audiosession
     * @param audioSession
     */
    @Override
    public void onAudioEventShow(AudioSession audioSession) {
        Intent intent = new Intent(this, AudioEventListActivity.class);
        // The key is private to this class, so the receiving activity must read the same literal
        // string.
        intent.putExtra(BUNDLE_AUDIOSESSION, audioSession);
        startActivity(intent);
    }

    @Override
    public void onAddAudioSession() {
        addAudioSession();
    }
}
