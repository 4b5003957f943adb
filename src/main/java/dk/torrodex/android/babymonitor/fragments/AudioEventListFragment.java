/*
 * Shows one audio session: its duration and comment in a header, and its audio events in a
 * swipeable RecyclerView. The session arrives serialized in the arguments and is read in
 * onCreateView, which builds the header. onResume reloads the events through AudioLogService on
 * every resume. Each load replaces both the adapter and the ItemTouchHelper. A delete calls the
 * service and, if the list handed to the delete callback is then empty, tells the host through
 * OnAudioEventListFragmentListener. Attaching to a host that does not implement that interface
 * throws.
 */
package dk.torrodex.android.babymonitor.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.adapters.AudioEventAdapter;
import dk.torrodex.android.babymonitor.models.AudioEvent;
import dk.torrodex.android.babymonitor.models.AudioSession;
import dk.torrodex.android.babymonitor.service.SimpleItemTouchHelperCallback;
import dk.torrodex.android.babymonitor.services.AudioLogService;
import dk.torrodex.android.babymonitor.view.SimpleDividerItemDecoration;

import java.util.List;

public class AudioEventListFragment extends BaseFragment {
    private static final String TAG = AudioEventListFragment.class.getSimpleName();
    /**
     * This bundle key stores the session; onCreateView reads it back.
     */
    private static final String TAG_AUDIO_SESSION = "TAG_AUDIO_SESSION";

    private AudioSession mAudioSession;

    private OnAudioEventListFragmentListener mListener;

    private RecyclerView mRecycleView;
    private AudioEventAdapter mAudioEventAdapter;
    private ItemTouchHelper mItemTouchHelper;
    private AudioLogService mAudioLogService;

    private TextView mComment;
    private TextView mDuration;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param audioSession the session whose audio events are listed
     * @return A new instance of fragment AudioEventListFragment.
     */
    public static AudioEventListFragment newInstance(AudioSession audioSession) {
        AudioEventListFragment fragment = new AudioEventListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // The session must be Serializable to be stored here.
        args.putSerializable(TAG_AUDIO_SESSION, audioSession);
        return fragment;
    }

    public AudioEventListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /*
     * Deprecated in API 23
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    private void onAttachToContext(Context context) {
        try {
            // If the host does not implement the interface, the cast fails and is rethrown as
            // IllegalArgumentException naming the context, so attaching fails at once.
            mListener = (OnAudioEventListFragmentListener) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(context.toString()
                    + " does not implement the OnAudioEventListFragmentListener interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audioeventlist, container, false);
        overrideFonts(getActivity(), view);

        // A new service is created each time the view is created.
        mAudioLogService = new AudioLogService(getContext());

        // This relies on creation through newInstance. Without the session argument, the cast
        // yields null and initView fails on it.
        mAudioSession = (AudioSession)getArguments().getSerializable(TAG_AUDIO_SESSION);
        initView(view, mAudioSession);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because this runs on every resume, returning to the fragment fetches the session's
        // events again.
        loadItems(mAudioSession);
    }

    private void initView(View view, AudioSession audioSession) {
        mRecycleView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecycleView.setHasFixedSize(true);
        mRecycleView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        mRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mComment = (TextView) view.findViewById(R.id.comment);
        mDuration = (TextView) view.findViewById(R.id.duration);

        String duration = getDuration(audioSession);
        mDuration.setText(duration);

        // A null or empty comment hides the view. Otherwise the comment is shown and can scroll
        // inside its bounds.
        if (audioSession.getComment() == null || audioSession.getComment().equals("")) {
            mComment.setVisibility(View.GONE);
        } else {
            mComment.setText(audioSession.getComment());
            mComment.setMovementMethod(new ScrollingMovementMethod());
        }
    }

    /**
     * Converts the span from start to end into whole hours and the minutes left over. For example,
     * a span of 5,430,000 ms gives 90 total minutes, hence 1 hour, and (5,430,000 − 3,600,000) /
     * 60,000 = 30 minutes.
     */
    private String getDuration(AudioSession audioSession) {
        long differenceInMilliseconds = audioSession.getEndTime() - audioSession.getStartTime();

        long secondsInMilliseconds = 1000;
        long minutesInMilliseconds = secondsInMilliseconds * 60;
        long hoursInMilliseconds = minutesInMilliseconds * 60;

        // Integer division drops partial minutes, so a span of 59,999 ms counts as 0 minutes.
        long totalMinutes = (int) (differenceInMilliseconds / minutesInMilliseconds);
        long elapsedHours = totalMinutes / 60;
        // minutes left over after the whole hours
        long elapsedMinutes = (int) ((differenceInMilliseconds - hoursInMilliseconds * elapsedHours) / minutesInMilliseconds);
        long elapsedSeconds = (int) ((differenceInMilliseconds - totalMinutes * minutesInMilliseconds) / secondsInMilliseconds);

        String elapsedHoursString = "" + elapsedHours;
        String elapsedMinutesString = "" + elapsedMinutes;
        String elapsedSecondsString = "" + elapsedSeconds;

        if (elapsedHoursString.length() == 1) {
            elapsedHoursString = "" + elapsedHoursString;
        }
        if (elapsedMinutesString.length() == 1) {
            elapsedMinutesString = "" + elapsedMinutesString;
        }
        if (elapsedSecondsString.length() == 1) {
            elapsedSecondsString = "" + elapsedSecondsString;
        }

        // Only hours and minutes appear in the result, each followed by its localized unit word.
        return elapsedHoursString + " " + getString(R.string.audioeventlistfragment_hours) + " " + elapsedMinutesString + " " + getString(R.string.audioeventlistfragment_minutes);
    }

    /**
     * The service is queried by the session's id. The adapter and touch helper are rebuilt inside
     * the callback once the event list arrives.
     */
    public void loadItems(final AudioSession audioSession) {
        mAudioLogService.getAudioEventList(new AudioLogService.OnAudioEventListCallback() {
            @Override
            public void onAudioEventListLoaded(List<AudioEvent> audioEvents) {
                mAudioEventAdapter = new AudioEventAdapter(audioSession, audioEvents, new AudioEventAdapter.OnAudioEventInterface() {
                    @Override
                    public void OnAudioEventDelete(AudioEvent audioEvent, List<AudioEvent> audioEvents) {
                        // The service delete runs first; the empty-list check uses the list passed
                        // with the delete callback.
                        mAudioLogService.deleteAudioEvent(audioEvent);
                        if (audioEvents.size() == 0) {
                            mListener.onAllAudioEventsDeleted();
                        }
                    }
                });
                // Passing true removes and recycles the views of the previous adapter instead of
                // reusing them.
                mRecycleView.swapAdapter(mAudioEventAdapter, true);

                // The callback wraps the new adapter, so swipes act on the list from this load.
                SimpleItemTouchHelperCallback simpleItemTouchHelperCallback = new SimpleItemTouchHelperCallback(mAudioEventAdapter);
                // Each load attaches a new ItemTouchHelper to the same RecyclerView; the one from an
                // earlier load (bound to the old adapter) is detached first.
                if (mItemTouchHelper != null) {
                    mItemTouchHelper.attachToRecyclerView(null);
                }
                mItemTouchHelper = new ItemTouchHelper(simpleItemTouchHelperCallback);
                mItemTouchHelper.attachToRecyclerView(mRecycleView);
            }
        }, audioSession.getId());
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnAudioEventListFragmentListener {
        /**
         * This is called after a delete leaves the session's event list empty.
         */
        void onAllAudioEventsDeleted();
    }
}
