/*
 * Collects the settings for starting a monitor: the receiver number, call or SMS contact, a
 * sensitivity threshold from a seek bar, and whether to take a picture. These are prefilled from
 * the arguments built by newInstance. The start and test buttons both go through
 * startAudioDetection, which hands the values to the host through OnAudioMonitorSetupInterface.
 * Only a normal start checks the number and warns on a high threshold. Other controls forward
 * phone-number picking, premium purchase and a consume action to the host, and the host pushes
 * results back with setPhoneNumber and setPremium. The listener is taken in onAttach and cleared
 * in onDetach.
 */
package dk.torrodex.android.babymonitor.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import dk.torrodex.android.babymonitor.R;

public class AudioMonitorSetupFragment extends BaseFragment {

    /**
     * Argument keys written by newInstance and read back in setData.
     */
    private static final String BUNDLE_CONTACT_METHOD = "BUNDLE_CONTACT_METHOD";
    private static final String BUNDLE_MSISDN = "BUNDLE_MSISDN";
    private static final String BUNDLE_SOUND_PRESSURE = "BUNDLE_SOUND_PRESSURE";
    private static final String BUNDLE_TAKE_PICTURE = "BUNDLE_TAKE_PICTURE";
    private static final String BUNDLE_IS_PREMIUM = "BUNDLE_IS_PREMIUM";

    private static final String TAG = AudioMonitorSetupFragment.class.getSimpleName();

    private TextInputEditText mReceiverMsisdnEditText;
    private Button mSelectPhoneNumberButton;
    private Switch mTakePictureSwitch;
    private FloatingActionButton mStartButton;
    private FloatingActionButton mPremiumUpgradeButton;
    private CardView mCardViewInappPurchase;
    private CardView mCardViewPremium;
    private CardView mCardViewSettings;
    private CardView mCardViewSensitivity;
    private Button mConsumeTestButton;
    private Button mTestButton;
    private OnAudioMonitorSetupInterface mListener;
    private TextView mTimeLeftTextView;
    private SeekBar mThresholdSeekBar;
    private TextView mThresholdTextView;

    /**
     * Click listeners on these buttons keep mContactMethod in step with the selection.
     */
    private RadioButton mCallRadioButton = null;
    private RadioButton mSMSRadioButton = null;

    // 2 = phone call, 1 = SMS
    private int mContactMethod = 2;


    /**
     * Only the contact method, number, sound pressure, picture flag and premium flag are stored in
     * the arguments.
     */
    public static AudioMonitorSetupFragment newInstance(int contactMethod, String msisdn, int soundPressure, boolean takePicture, boolean premium, boolean enableFlash, boolean enableVibration, boolean enableLocalNotification) {
        AudioMonitorSetupFragment fragment = new AudioMonitorSetupFragment();

        Bundle args = new Bundle();
        args.putInt(BUNDLE_CONTACT_METHOD, contactMethod);
        args.putString(BUNDLE_MSISDN, msisdn);
        args.putInt(BUNDLE_SOUND_PRESSURE, soundPressure);
        args.putBoolean(BUNDLE_TAKE_PICTURE, takePicture);
        args.putBoolean(BUNDLE_IS_PREMIUM, premium);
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
        if (context instanceof OnAudioMonitorSetupInterface) {
            mListener = (OnAudioMonitorSetupInterface) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the in-app card and the start path skip their host calls, because both
        // check for null first.
        mListener = null;
    }

    /**
     * Only an exactly empty string fails. The text is not trimmed, so any other content, including
     * spaces, passes. On failure the field shows an error and a toast repeats the message.
     */
    private boolean validateInput() {
        if (mReceiverMsisdnEditText.getText().toString().equals("")) {
            mReceiverMsisdnEditText.setError(getString(R.string.audiomonitorsetupfragment_missing_phonenumber));
            showToast(getString(R.string.audiomonitorsetupfragment_missing_phonenumber), Toast.LENGTH_SHORT);
            return false;
        }

        return true;
    }

    public void showToast(String msg, int length) {
        Toast.makeText(getActivity(), msg, length).show();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audiomonitorsetup, container, false);
        overrideFonts(getActivity(), view);

        mCardViewSettings = (CardView) view.findViewById(R.id.cardViewReceivers);
        // The colour is in ARGB form: alpha 0x99, which is 153 of 255 and roughly 60% opaque, over
        // white. Zero elevation removes the card shadow.
        mCardViewSettings.setCardBackgroundColor(Color.parseColor("#99ffffff"));
        mCardViewSettings.setCardElevation(0f);

        mCardViewSensitivity = (CardView) view.findViewById(R.id.cardViewSensitivity);
        mCardViewSensitivity.setCardBackgroundColor(Color.parseColor("#99ffffff"));
        mCardViewSensitivity.setCardElevation(0f);

        mCardViewInappPurchase = (CardView) view.findViewById(R.id.cardViewInAppPurchase);
        mCardViewInappPurchase.setCardBackgroundColor(Color.parseColor("#99ffffff"));
        mCardViewInappPurchase.setCardElevation(0f);
        mCardViewInappPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onUpgradeToPremium();
                }
            }
        });

        mCardViewPremium = (CardView) view.findViewById(R.id.cardViewPremium);
        mCardViewPremium.setCardBackgroundColor(Color.parseColor("#99ffffff"));
        mCardViewPremium.setCardElevation(0f);

        mStartButton = (FloatingActionButton) view.findViewById(R.id.startAudioMonitorButton);
        mStartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startAudioDetection(false);
            }
        });
        mTestButton = (Button) view.findViewById(R.id.startAudioMonitorTestMode);

        mTestButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startAudioDetection(true);
            }
        });

        mSelectPhoneNumberButton = (Button) view.findViewById(R.id.selectPhoneNumberButton);
        mSelectPhoneNumberButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onSelectPhoneNumber();
            }
        });

        mTakePictureSwitch = (Switch) view.findViewById(R.id.takePicture);

        // With no camera the switch is hidden, but setData still sets its checked state from the
        // arguments and startAudioDetection still reads it.
        if (!checkCameraHardware(getContext())) {
            mTakePictureSwitch.setVisibility(View.GONE);
        }

        mReceiverMsisdnEditText = (TextInputEditText) view.findViewById(R.id.receiverMsisdn);
        // Focus is taken off the number field here and given to the seek bar further down.
        mReceiverMsisdnEditText.clearFocus();

        mCallRadioButton = (RadioButton) view.findViewById(R.id.audiomonitorsetup_radio_call);
        mCallRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "BM Changing contact method to phonecall");
                // Code 2 means phone call and code 1 means SMS, matching the default that setData
                // applies.
                mContactMethod = 2;
            }
        });

        mSMSRadioButton = (RadioButton) view.findViewById(R.id.audiomonitorsetup_radio_sms);
        mSMSRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "BM Changing contact method to SMS");
                mContactMethod = 1;
            }
        });

        mThresholdTextView = (TextView) view.findViewById(R.id.senstivitylevel);
        mThresholdSeekBar = (SeekBar) view.findViewById(R.id.threshold);
        // The label follows only changes made by the user; the programmatic setProgress in setData
        // does not update it, so setData writes the label itself.
        mThresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mThresholdTextView.setText(progress + "");
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        mThresholdSeekBar.requestFocus();

        mPremiumUpgradeButton = (FloatingActionButton) view.findViewById(R.id.premiumPurchaseButton);
        mPremiumUpgradeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onUpgradeToPremium();
            }
        });
        mPremiumUpgradeButton.setCompatElevation(0f);
        mConsumeTestButton = (Button) view.findViewById(R.id.consumeTestButton);
        mConsumeTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onConsumePremium();
            }
        });
        mTimeLeftTextView = (TextView) view.findViewById(R.id.timeleftTextView);
        mTimeLeftTextView.setTypeface(mFontBold);


        // Requires arguments to be set, as newInstance does; getArguments returns null otherwise.
        setData(getArguments());

        return view;
    }

    /**
     * Any contact method other than 2, including 0 or 1, checks the SMS button. Missing values
     * default to a call, an empty number, no picture, a threshold of 80 and premium.
     */
    private void setData(Bundle args) {
        mContactMethod = args.getInt(BUNDLE_CONTACT_METHOD, 2);
        if (mContactMethod == 2) {
            mCallRadioButton.setChecked(true);
            mSMSRadioButton.setChecked(false);
        } else {
            mCallRadioButton.setChecked(false);
            mSMSRadioButton.setChecked(true);
        }

        mReceiverMsisdnEditText.setText(args.getString(BUNDLE_MSISDN, ""));
        mTakePictureSwitch.setChecked(args.getBoolean(BUNDLE_TAKE_PICTURE, false));
        int soundPressure = args.getInt(BUNDLE_SOUND_PRESSURE, 80);

        // The seek bar keeps its progress within its own range, while the label shows the raw
        // argument value.
        mThresholdSeekBar.setProgress(soundPressure);
        mThresholdTextView.setText(soundPressure + "");

        setPremium(args.getBoolean(BUNDLE_IS_PREMIUM, true));
    }

    /**
     * Lets the host push back the number it picked after onSelectPhoneNumber.
     */
    public void setPhoneNumber(final String msisdn) {
        mReceiverMsisdnEditText.setText(msisdn);
    }

    /**
     * The premium card is hidden in both branches; only the in-app purchase card depends on the
     * flag.
     */
    public void setPremium(boolean premium) {
        if (premium) {
            mCardViewPremium.setVisibility(View.GONE);
            mCardViewInappPurchase.setVisibility(View.GONE);
        } else {
            mCardViewPremium.setVisibility(View.GONE);
            mCardViewInappPurchase.setVisibility(View.VISIBLE);
        }


    }

    public void dialogClosed(int id, boolean button) {

    }



    /**
     * The test path sends whatever number is entered, even an empty one. The normal path needs
     * validateInput to pass. A threshold of 96 shows the high-sensitivity warning and then still
     * starts, while 95 gives no warning. Both paths pass false for the last three flags.
     */
    private void startAudioDetection(boolean test) {

        if (mListener != null) {
            if (test) {
                mListener.onStartAudioMonitorService(true, mReceiverMsisdnEditText.getText().toString(), mThresholdSeekBar.getProgress(), mTakePictureSwitch.isChecked(), mContactMethod, false, false, false);
            } else {
                if (validateInput()) {
                    if (mThresholdSeekBar.getProgress() > 95) {
                        showToast(getString(R.string.audiomonitorsetupfragment_warning_high_sensitivity), Toast.LENGTH_LONG);
                    }
                    mListener.onStartAudioMonitorService(false, mReceiverMsisdnEditText.getText().toString(), mThresholdSeekBar.getProgress(), mTakePictureSwitch.isChecked(), mContactMethod, false, false, false);
                }
            }
        }
    }

    private boolean checkCameraHardware(Context context) {
        // FEATURE_CAMERA reports a camera facing away from the screen.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

}
