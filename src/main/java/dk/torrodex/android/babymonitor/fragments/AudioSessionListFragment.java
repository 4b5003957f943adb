/*
 * Shows the stored audio sessions in a list and passes user actions to the hosting activity. When
 * the view is created, the fragment restyles its fonts, creates an AudioLogService, wires up the
 * RecyclerView and the add button, and then asks the service for the session list. The load
 * callback builds a fresh adapter, swaps it into the list and attaches a touch helper built around
 * that adapter. Row taps and the add button go to the host through
 * OnAudioSessionListFragmentListener, which the attached context must implement. Deletes go
 * straight to the service by session id.
 */
package dk.torrodex.android.babymonitor.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.adapters.AudioSessionAdapter;
import dk.torrodex.android.babymonitor.models.AudioSession;
import dk.torrodex.android.babymonitor.service.SimpleItemTouchHelperCallback;
import dk.torrodex.android.babymonitor.services.AudioLogService;
import dk.torrodex.android.babymonitor.view.SimpleDividerItemDecoration;

import java.util.List;

public class AudioSessionListFragment extends BaseFragment
{
	private static final String TAG = AudioSessionListFragment.class.getSimpleName();

	private View mRootView;
	/**
	 * Set by the cast in onAttachToContext. Every click handler here calls it without a null
	 * check, so it must be set before the view is used.
	 */
	private OnAudioSessionListFragmentListener mListener;
	private RecyclerView mRecycleView;
	private AudioLogService mAudioLogService;
	private ItemTouchHelper mItemTouchHelper;
	/**
	 * Null until the first list load completes, and replaced with a new instance on every load.
	 */
	private AudioSessionAdapter mAudioSessionAdapter;
	private FloatingActionButton mAddAudioLogButton;

	public static AudioSessionListFragment newInstance()
	{
		/*
		 * Create new instance of the fragment.
		 */
		AudioSessionListFragment audioLogListFragment = new AudioSessionListFragment();
		Bundle arguments = new Bundle();
		audioLogListFragment.setArguments(arguments);

		return audioLogListFragment;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		onAttachToContext(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Below API level M, this deprecated overload also runs the listener cast; from M on, only
		// the Context overload does it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			onAttachToContext(activity);
		}
	}

	/*
	 * Here for checking context
	 */
	private void onAttachToContext(Context context)
	{
		try {
			// A context that does not implement the listener makes attach fail with an
			// IllegalArgumentException naming that context, so the mismatch surfaces at attach
			// time instead of on the first click.
			mListener = (OnAudioSessionListFragmentListener) context;
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(context.toString() + " does not implement the OnAudioSessionListFragmentListener interface");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_audiosessionlist, container, false);
		Log.e(TAG, "onCreateView");

		overrideFonts(getActivity(), view);

		// The service must exist before loadItems runs, because both loading and deleting go
		// through it.
		mAudioLogService = new AudioLogService(getContext());
		mRootView = view;

		initView();

		loadItems();

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.e(TAG, "onResume");
	}

	private void initView()
	{
		mRecycleView = (RecyclerView) mRootView.findViewById(R.id.recyclerView);
		mAddAudioLogButton = (FloatingActionButton) mRootView.findViewById(R.id.addAudioLog);
		mRecycleView.setHasFixedSize(true);

		/*
		 * Add dividers between items
		 */
		mRecycleView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
		// On first creation the adapter field is still null here, so the list stays empty until
		// the load callback swaps in a real adapter.
		mRecycleView.setAdapter(mAudioSessionAdapter);
		mRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));

		mAddAudioLogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				mListener.onAddAudioSession();
			}
		});
	}

	private void loadItems()
	{
		mAudioLogService.getAudioSessionList(new AudioLogService.OnAudioSessionListCallback() {
			@Override
			public void onAudioSessionListLoaded(List<AudioSession> items)
			{
				mAudioSessionAdapter = new AudioSessionAdapter(items, new AudioSessionAdapter.OnAudioSessionInterface() {
					@Override
					public void OnAudioSessionDelete(AudioSession item)
					{
						mAudioLogService.deleteAudioSession(item.getId());
					}

					@Override
					public void onAudioSessionClick(AudioSession item)
					{
						mListener.onAudioEventShow(item);
					}
				});

				// Passing true removes and recycles the views of the previous adapter instead of
				// reusing them for the new data.
				mRecycleView.swapAdapter(mAudioSessionAdapter, true);

				// The touch helper wraps this specific adapter, so it is rebuilt and reattached
				// after every load together with the adapter.
				SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(mAudioSessionAdapter);
				mItemTouchHelper = new ItemTouchHelper(callback);
				mItemTouchHelper.attachToRecyclerView(mRecycleView);
			}
		});
	}

	/*
	 * FRAGMENT INTERACTION INTERFACE
	 */
	public interface OnAudioSessionListFragmentListener
	{
		/**
		 * Call when the detail fragment of one AudioLog should be started
		 *
		 * @param item
		 */
		void onAudioEventShow(AudioSession item);

		/**
		 * Call to register a new AudioLog
		 */
		void onAddAudioSession();
	}

}
