/*
 * Shows a three-page introduction in a ViewPager, with the pages built from string resources; only
 * the third page carries a terms link and an accept button. Fragment callbacks move between pages,
 * and on the first page back needs two presses within 4 seconds to close. Finishing the third page
 * or skipping closes this activity and opens AudioMonitorSetupActivity. Only the finishing path
 * stores the introduction-shown flag and logs acceptance.
 */
package dk.torrodex.android.babymonitor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.adapters.IntroductionAdapter;
import dk.torrodex.android.babymonitor.fragments.IntroductionFragment;
import dk.torrodex.android.babymonitor.models.IntroductionSettings;
import dk.torrodex.android.babymonitor.services.Analytics;
import dk.torrodex.android.babymonitor.services.AnalyticsImpl;
import dk.torrodex.android.babymonitor.services.DbHandler;
import dk.torrodex.android.babymonitor.view.PageControl;

public class IntroductionActivity extends AppCompatActivity implements IntroductionFragment.OnIntroductionFragmentListener {

    /**
     * Page identifiers passed to addView and handed back in onIntroductionFragmentNext; the pager
     * position is the identifier minus one.
     */
    public static final int INTRODUCTION_1 = 1;
    public static final int INTRODUCTION_2 = 2;
    public static final int INTRODUCTION_3 = 3;

    private final static String TAG = IntroductionActivity.class.getSimpleName();

    private IntroductionAdapter mIntroductionAdapter;
    private ViewPager mViewPager;

    /**
     * Time of the last back press on the first page; starting at 0 makes the first press always
     * show the toast.
     */
    private long mBackButtonTimestamp = 0L;
    private final static long DELAY_BACKBUTTON = 4000L;
    private PageControl mPageControl;

    private Handler mPageControlHandlerHack;
    private Runnable mPageControlRunnableHack;

    private DbHandler mDbHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics analytics = new AnalyticsImpl();
        analytics.init(this, getString(R.string.analytics_id));
        analytics.logEvent(this, "Show introduction activity");

        setContentView(R.layout.activity_introduction);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        IntroductionSettings introductionSettings = new IntroductionSettings();

        mDbHandler = new DbHandler(this);

        // The first two pages pass null for link title, link URL and accept button; only the third
        // supplies them.
        introductionSettings.addView(getString(R.string.introfragment_step1_title),getString(R.string.introfragment_step1_description), INTRODUCTION_1, R.drawable.intro1, R.drawable.background, false, false, null /*link title*/, null/*link url*/, null/*accept button*/);
        introductionSettings.addView(getString(R.string.introfragment_step2_title),getString(R.string.introfragment_step2_description), INTRODUCTION_2, R.drawable.intro2, R.drawable.background, true, false, null /*link title*/, null/*link url*/, null/*accept button*/);
        introductionSettings.addView(getString(R.string.introfragment_step3_title),getString(R.string.introfragment_step3_description), INTRODUCTION_3, R.drawable.intro3, R.drawable.background, true, false, getString(R.string.introduction_fragment_terms) /*link title*/, getString(R.string.audiomonitoreula_text)/*link url*/, getString(R.string.introduction_fragment_get_started)/*accept button*/);

        mPageControl = (PageControl) findViewById(R.id.featuretourPageControl);

        mIntroductionAdapter = new IntroductionAdapter(getSupportFragmentManager(), introductionSettings);

        mViewPager.setAdapter(mIntroductionAdapter);

        //HACK - for showing Pagecontrol
        mPageControlHandlerHack = new Handler();
        // Requests a relayout of the page control 300 ms after creation; the null check covers a
        // layout without the control.
        mPageControlRunnableHack = new Runnable() {
            @Override
            public void run() {
                if (mPageControl != null) {
                    mPageControl.requestLayout();
                }
            }
        };

        mPageControlHandlerHack.postDelayed(mPageControlRunnableHack, 300);

    }

    @Override
    public void onResume() {
        super.onResume();
        mViewPager.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Move on backpage if not first fragment
        int index = mViewPager.getCurrentItem();
        if (index == 0) {
            // Example: a press at time t shows the toast; another at t+3000 is within 4000 ms and
            // finishes; one at t+5000 shows the toast again and resets the timestamp.
            if (System.currentTimeMillis() - mBackButtonTimestamp > DELAY_BACKBUTTON) {
                showToast(getString(R.string.close_app), Toast.LENGTH_SHORT);
                mBackButtonTimestamp = System.currentTimeMillis();
            } else {
                finish();
            }
        } else if (index == 1){
            mViewPager.setCurrentItem(0, true);
        } else if (index == 2) {
            mViewPager.setCurrentItem(1, true);
        }
    }

    private void showToast(String message) {
        showToast(message,Toast.LENGTH_SHORT);
    }

    private void showToast(String message, int duration) {
        Toast toast = Toast.makeText(this, message, duration);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    public void startAudioDetectionActivity() {
        // finish comes first, so the introduction is not left on the back stack under the setup
        // screen.
        finish();
        Intent intent = new Intent(this, AudioMonitorSetupActivity.class);
        startActivity(intent);
    }

    @Override
    public void onIntroductionFragmentNext(int index) {

        if (index == INTRODUCTION_1) {
            mViewPager.setCurrentItem(1, true);
        } else if (index == INTRODUCTION_2) {
            mViewPager.setCurrentItem(2, true);
        } else if (index == INTRODUCTION_3) {
            // The setup screen is launched before the shown flag is written and the acceptance
            // event is logged.
            startAudioDetectionActivity();
            // 120 is the key for the finished introduction
            mDbHandler.addData(DbHandler.AUDIOMONITOR_INTRODUCTION_SHOWN, true);
            Analytics analytics = new AnalyticsImpl();
            analytics.init(this, getString(R.string.analytics_id));
            analytics.logEvent(this, "Introduction finished, terms accepted");
        } else {
            mViewPager.setCurrentItem(0, true);
        }
    }

    @Override
    public void onIntroductionFragmentPrevious(int index) {
        // Move on backpage if not first fragment
        int currentIndex = mViewPager.getCurrentItem();
        if (currentIndex == 1) {
            mViewPager.setCurrentItem(0, true);
        } else if (currentIndex == 2) {
            mViewPager.setCurrentItem(1, true);
        }
    }

    @Override
    public void onSkipIntroduction() {
        // Unlike finishing the third page, skipping writes no introduction-shown flag and logs no
        // event.
        startAudioDetectionActivity();
    }


}
