/*
 * Shows a running sound monitor. A caller pushes each reading into setAudioPressureValue, which
 * updates a progress bar (level against threshold), a numeric readout, a status panel whose colour
 * and teddy image follow a numeric status code, a countdown line and a test-mode label. A handler
 * started in onResume rewrites the elapsed-time text once a second from the startup time carried
 * by the latest reading, and onPause cancels it. Stop requests from the stop button or from
 * backPressed go to the attached host through OnAudioMonitorInterface. The first non-test reading
 * also starts a one-time delayed fade to a dark background with light text.
 */
package dk.torrodex.android.babymonitor.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.utils.Utils;

public class AudioMonitorFragment extends BaseFragment {


    private final static String TAG = AudioMonitorFragment.class.getSimpleName();

    /**
     * Starts at -1, which no status code uses, so the first reading always counts as a change and
     * sets up the status panel.
     */
    private int mStatus = -1;
    private ProgressBar mProgressBar;
    private TextView mStatusText;
    private TextView mStatusTextCounter;
    private LinearLayout mStatusContainer;
    private ImageView mStatusImage;
    private TextView mStatusAudioPressureTv;
    private TextView mTimeRunningTv;
    private LinearLayout mBackground;
    private TextView mHelpTv;
    private TextView mTestModeTextView;
    private TextView mKeepOnTextView;
    private Button mStopButton;

    /**
     * Assigned only if the host context implements the interface; otherwise it stays null.
     */
    private OnAudioMonitorInterface mListener;
    private Handler mTimeRunningHandler;
    private Runnable mTimeRunningRunnable;
    /**
     * Replaced on every reading and read by the once-a-second tick, so until the first reading the
     * tick passes 0.
     */
    private long mStartupTime = 0L;
    /**
     * Drives both the test-mode label, which is only touched when this value changes, and
     * backPressed, which stops at once in test mode.
     */
    private boolean mLatestTestMode = false;
    /**
     * Set once and never cleared, so the background fade runs at most once per fragment instance.
     */
    private boolean mAnimated = false;
    /**
     * Window in milliseconds within which a second back press stops monitoring.
     */
    private static final long DELAY_BACKBUTTON = 4000;
    /**
     * Starting at 0 makes the first press always fall outside the window, because the current time
     * minus 0 is far above 4000.
     */
    private long mBackButtonTimestamp = 0L;

    /**
     * Kept so that a later TRIGGERED status can stop the animation that INITIALISING started.
     */
    private AnimationDrawable mTeddyHappyAnimation;

    private enum AnimationStatus {
        INITIALISING, LISTENING, TRIGGERED
    }


    /**
     * Arguments are set but left empty; this fragment reads nothing from them.
     */
    public static AudioMonitorFragment newInstance() {
        AudioMonitorFragment fragment = new AudioMonitorFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /**
     * Deprecated in API 23
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // From API 23 the Context overload assigns the listener, so this overload does it only on
        // older releases to avoid assigning it twice.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            onAttachToContext(activity);
        }
    }

    private void onAttachToContext(Context context) {
        if (context instanceof OnAudioMonitorInterface) {
            mListener = (OnAudioMonitorInterface) context;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler binds to the looper of the thread that runs onCreate, so the ticks run on
        // that same thread and can update views.
        mTimeRunningHandler = new Handler();
        Log.e(TAG, "BM Oncreate fragment");

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mTimeRunningHandler == null) {
            mTimeRunningHandler = new Handler();
        }
        // Any earlier tick is removed before a new runnable replaces the reference, so repeated
        // resumes never leave two ticks chained.
        mTimeRunningHandler.removeCallbacks(mTimeRunningRunnable);
        mTimeRunningRunnable = new Runnable() {
            @Override
            public void run() {
                // The tick reposts itself every 1000 ms only while the text view exists.
                if (mTimeRunningTv != null) {
                    mTimeRunningTv.setText(Utils.getTimeRunning(mStartupTime));
                    mTimeRunningHandler.postDelayed(mTimeRunningRunnable, 1000);
                }
            }
        };
        mTimeRunningHandler.postDelayed(mTimeRunningRunnable, 1000);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the tick chain; onResume builds and posts a fresh one.
        mTimeRunningHandler.removeCallbacks(mTimeRunningRunnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_audiomonitor, container, false);
        overrideFonts(getActivity(), view);
        mBackground = (LinearLayout) view.findViewById(R.id.audiomonitor_background);

        mProgressBar = (ProgressBar) view.findViewById(R.id.audioPressure);

        mStopButton = (Button) view.findViewById(R.id.stopButton);

        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onStopAudioMonitorService();
            }
        });


        mProgressBar = (ProgressBar) view.findViewById(R.id.audioPressure);
        // From Lollipop the two-argument getDrawable, which takes a theme, is used; older releases
        // use the deprecated one-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable dr = getActivity().getResources().getDrawable(R.drawable.layerlist_progressbar, null);
            mProgressBar.setProgressDrawable(dr);
        }else{
            Drawable dr = getActivity().getResources().getDrawable(R.drawable.layerlist_progressbar);
            mProgressBar.setProgressDrawable(dr);
        }
        mStatusText = (TextView) view.findViewById(R.id.audiomonitor_status_text);
        mStatusTextCounter = (TextView) view.findViewById(R.id.audiomonitor_status_text_counter);
        mStatusContainer = (LinearLayout) view.findViewById(R.id.audiomonitor_status_container);
        mStatusImage = (ImageView) view.findViewById(R.id.audiomonitor_status_image);
        mStatusAudioPressureTv = (TextView) view.findViewById(R.id.audiomonitor_audiopressure);
        mTimeRunningTv = (TextView) view.findViewById(R.id.timeRunning);

        mTestModeTextView = (TextView) view.findViewById(R.id.testmode);
        mHelpTv = (TextView) view.findViewById(R.id.help_text);

        // The keep-on notice is looked up and shown only when the setting is on; otherwise
        // mKeepOnTextView stays null.
        if (Utils.keepScreenOnWhileMonitoring()) {
            mKeepOnTextView = (TextView) view.findViewById(R.id.keep_on_text);
            mKeepOnTextView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * All four animators wait 5000 ms and then run for 1500 ms, so the fade ends 6.5 s after it is
     * started. The background goes from transparent to opaque black and the texts go from black to
     * white. Any exception is logged and swallowed.
     */
    private void animate() {
        try {
            ObjectAnimator colorFade = ObjectAnimator.ofObject(mBackground, "backgroundColor", new ArgbEvaluator(), 0x00000000, 0xff000000);
            colorFade.setDuration(1500);
            colorFade.setStartDelay(5000);
            colorFade.start();

            ObjectAnimator colorFade2 = ObjectAnimator.ofObject(mStatusAudioPressureTv, "textColor", new ArgbEvaluator(), 0xff000000, 0xffffffff);
            colorFade2.setDuration(1500);
            colorFade2.setStartDelay(5000);
            colorFade2.start();

            ObjectAnimator colorFade3 = ObjectAnimator.ofObject(mTimeRunningTv, "textColor", new ArgbEvaluator(), 0xff000000, 0xffffffff);
            colorFade3.setDuration(1500);
            colorFade3.setStartDelay(5000);
            colorFade3.start();

            ObjectAnimator colorFade4 = ObjectAnimator.ofObject(mHelpTv, "textColor", new ArgbEvaluator(), 0xff000000, 0xffffffff);
            colorFade4.setDuration(1500);
            colorFade4.setStartDelay(5000);
            colorFade4.start();
        } catch (Exception e) {
            Log.e(TAG, "Could not fade", e);
        }
    }

    /**
     * Outside test mode, a press at t=10000 with the timestamp at 0 gives 10000 > 4000, so it
     * shows the toast and stores 10000. A press at 12500 gives 2500, which is within the window,
     * so monitoring stops. A press at 15000 would instead show the toast again and restart the
     * window.
     */
    public void backPressed() {
        if (mLatestTestMode) {
            mListener.onStopAudioMonitorService();
        } else {
            if (System.currentTimeMillis() - mBackButtonTimestamp > DELAY_BACKBUTTON) {
                showToast(getString(R.string.audiomonitor_toast_close), Toast.LENGTH_SHORT);
                mBackButtonTimestamp = System.currentTimeMillis();
            } else {
                mListener.onStopAudioMonitorService();
            }

        }
    }

    public void showToast(String msg, int length) {
        Toast toast = Toast.makeText(getActivity(), msg, length);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The value goes on the primary progress and the threshold on the secondary progress, so the
     * bar shows the level against the trigger point. The panel is rebuilt only when the status
     * code changes, so its animation is not restarted on every reading. The countdown text is
     * refreshed on every status-2 reading.
     */
    public void setAudioPressureValue(int value, int threshold, int status, int secondsLeftOrCountingUp, long startupTime, boolean testMode) {

        mProgressBar.setProgress(value);
        mProgressBar.setSecondaryProgress(threshold);

        this.mStartupTime = startupTime;
        mStatusAudioPressureTv.setText(value + "");
        if (mStatus != status) {
            mStatus = status;
            // 3 = initialising, 1 = listening, 2 = pressure triggered
            switch (status) {
                case 3: {
                    setAnimation(AnimationStatus.INITIALISING, secondsLeftOrCountingUp);
                    mStatusText.setText(getString(R.string.audiomonitor_status_initializing));
                    break;
                }
                case 1: {
                    setAnimation(AnimationStatus.LISTENING, 0);
                    mStatusText.setText(R.string.audiomonitor_status_listening);
                    break;
                }
                // Only the panel is set here; the triggered text and countdown are written below
                // on every reading with status 2.
                case 2: {
                    setAnimation(AnimationStatus.TRIGGERED, secondsLeftOrCountingUp);
                    break;
                }
            }

        }

        if (status == 2) {
            mStatusText.setText(getString(R.string.audiomonitor_status_triggered));
            // The seconds are formatted into the string resource as text. A reading with status 2
            // and 7 seconds, for example, passes "7".
            mStatusTextCounter.setText(getString(R.string.audiomonitor_status_triggered_counter, secondsLeftOrCountingUp + ""));
            mStatusTextCounter.setVisibility(View.VISIBLE);
        } else {
            // Any status other than 2 hides the countdown line.
            mStatusTextCounter.setVisibility(View.GONE);
        }
        if (mLatestTestMode != testMode) {
            mLatestTestMode = testMode;
            if (testMode) {
                mTestModeTextView.setVisibility(View.VISIBLE);
            } else {
                mTestModeTextView.setVisibility(View.GONE);
            }
        }

        // Test-mode readings never start the fade; the first non-test reading does, even if
        // earlier readings were in test mode.
        if (!mAnimated && !testMode) {
            mAnimated = true;
            animate();
        }
    }

    private void setAnimation(AnimationStatus animationStatus, int secondsLeftOrCountingUp) {
        switch (animationStatus) {
            case INITIALISING:
                mStatusText.setText("");
                // Each status swaps both the panel background (yellow, green or red) and the
                // image.
                mStatusContainer.setBackgroundResource(R.drawable.shape_status_yellow);
                mStatusImage.setImageResource(R.drawable.teddyanimation);
                // The first initialising status stores and starts the teddy animation.
                if (mTeddyHappyAnimation == null) {
                    // The cast relies on the teddyanimation resource loading as an
                    // AnimationDrawable.
                    mTeddyHappyAnimation = (AnimationDrawable) mStatusImage.getDrawable();
                    mTeddyHappyAnimation.start();
                }
                break;
            case LISTENING:
                mStatusContainer.setBackgroundResource(R.drawable.shape_status_green);
                mStatusImage.setImageResource(R.drawable.teddyhappeframe3);
                break;
            case TRIGGERED:
                // TRIGGERED can arrive without any earlier INITIALISING, in which case no
                // animation is stored.
                if (mTeddyHappyAnimation != null) {
                    mTeddyHappyAnimation.stop();
                }
                mStatusContainer.setBackgroundResource(R.drawable.shape_status_red);
                mStatusImage.setImageResource(R.drawable.teddybearsad);
                break;
        }
    }

    /**
     * Implemented by the host context to receive stop requests from the button and from
     * backPressed.
     */
    public interface OnAudioMonitorInterface {
        void onStopAudioMonitorService();
    }


}
