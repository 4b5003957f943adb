/*
 * Provides a form for entering an audio session's start time, end time and comment. Both times
 * default to the moment the view is created. A time is replaced when the user picks a date in a
 * bottom-sheet picker, which opens from either that time's button or its non-focusable text field.
 * The add button passes the current values to the host through OnAddAudioSessionFragmentListener.
 * If the host does not implement the interface, the button does nothing.
 */
package dk.torrodex.android.babymonitor.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import dk.torrodex.android.babymonitor.R;

import java.util.Date;

public class AddAudioSessionFragment extends BaseFragment {
    private static final String TAG = AddAudioSessionFragment.class.getSimpleName();

    /**
     * This stays null when the host does not implement the interface; the save click checks for
     * that.
     */
    private OnAddAudioSessionFragmentListener mListener;
    private FloatingActionButton mAddAudioSession;

    private Button mStartTimeButton;
    private EditText mStartTimeEditText;
    private TextInputLayout mStartTimeTextInputLayout;
    /**
     * This is what the save callback sends. The text field shows the value only after a pick.
     */
    private Date mStartTime;

    private Button mEndTimeButton;
    private EditText mEndTimeEditText;
    private Date mEndTime;

    private EditText mComment;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment AddAudioSessionFragment.
     */
    public static AddAudioSessionFragment newInstance() {
        // The arguments bundle is empty, but it is set, so getArguments returns a bundle rather
        // than null.
        AddAudioSessionFragment fragment = new AddAudioSessionFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AddAudioSessionFragment() {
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
        // The version check lets the Context overload do the listener lookup on API 23 and later,
        // while this overload does it on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /**
     * A context that does not implement the interface is ignored silently; no cast is attempted.
     */
    private void onAttachToContext(Context context) {
        if (context instanceof OnAddAudioSessionFragmentListener) {
            mListener = (OnAddAudioSessionFragmentListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_addaudiosession, container, false);

        overrideFonts(getActivity(), view);

        mAddAudioSession = (FloatingActionButton) view.findViewById(R.id.addAudioLog);
        mStartTimeButton = (Button) view.findViewById(R.id.startTimeSelectButton);

        mStartTimeEditText = (EditText) view.findViewById(R.id.startTimeEditText);
        mStartTimeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStartTimeDatePicker();
            }
        });
        // Making the field non-focusable means a tap opens the picker rather than the keyboard, so
        // the field is display-only.
        mStartTimeEditText.setFocusable(false);

        mStartTimeTextInputLayout = (TextInputLayout) view.findViewById(R.id.startTimeTextInputLayout);
        mStartTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStartTimeDatePicker();
            }
        });
        // This default is what gets saved if the user never picks a start time. The text field
        // stays empty in that case.
        mStartTime = new Date();

        mEndTimeButton = (Button) view.findViewById(R.id.endTimeSelectButton);
        mEndTimeEditText = (EditText) view.findViewById(R.id.endTimeEditText);
        mEndTimeEditText.setFocusable(false);
        mEndTimeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEndTimeDatePicker();
            }
        });
        mEndTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEndTimeDatePicker();
            }
        });
        // With no picks at all, start and end both hold their creation times, so the saved span is
        // about zero.
        mEndTime = new Date();

        mComment = (EditText) view.findViewById(R.id.comment);

        mAddAudioSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The comment is sent as raw text and may be an empty string.
                    mListener.onSaveAudioSession(mStartTime, mEndTime, mComment.getText().toString());
                }
            }
        });

        return view;
    }

    private void openStartTimeDatePicker() {
        new SingleDateAndTimePickerDialog.Builder(getActivity())
                .curved()
                .listener(new SingleDateAndTimePickerDialog.Listener() {
                    @Override
                    public void onDateSelected(Date date) {
                        // The picked date replaces the default and is what the save button sends.
                        mStartTime = date;
                        mStartTimeEditText.setText(date.toString());
                    }
                })
                .title(getString(R.string.addaudiosessionfragment_starttime_title))
                .bottomSheet()
                .display();
    }

    private void openEndTimeDatePicker() {
        // The end-time picker is built the same way as the start-time picker and differs only in
        // its title and the fields it writes.
        new SingleDateAndTimePickerDialog.Builder(getActivity())
                .curved()
                .listener(new SingleDateAndTimePickerDialog.Listener() {
                    @Override
                    public void onDateSelected(Date date) {
                        mEndTime = date;
                        mEndTimeEditText.setText(date.toString());
                    }
                })
                .title(getString(R.string.addaudiosessionfragment_endtime_title))
                .bottomSheet()
                .display();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnAddAudioSessionFragmentListener {
        /**
         * This receives the two Date values and the raw comment text.
         */
        void onSaveAudioSession(Date starttime, Date endTime, String comment);
    }
}
