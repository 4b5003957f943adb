/*
 * Renders one page of an introduction flow from values packed into its arguments, and reports
 * navigation to the host activity. newInstance stores the headline, text, optional background and
 * image, button flags, read-more strings and finish label under string keys. onCreateView reads
 * them back and shows or hides each control to match. Next, back, skip and finish clicks go to
 * OnIntroductionFragmentListener with the page's request id. The read-more button opens a
 * DialogWebviewFragment and logs an analytics event, and onConfirmClosed dismisses that dialog
 * again.
 */
package dk.torrodex.android.babymonitor.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.models.DialogWebviewSetting;
import dk.torrodex.android.babymonitor.services.Analytics;
import dk.torrodex.android.babymonitor.services.AnalyticsImpl;

public class IntroductionFragment extends Fragment
		implements DialogWebviewFragment.OnConfirmDialogWebviewListener
{
	private static final String TAG_DIALOG_CONFIRM_FRAGMENT = "TAG_DIALOG_CONFIRM_FRAGMENT";
	private static final String TAG = IntroductionFragment.class.getSimpleName();

	/**
	 * Only set when the activity implements the listener, so every click handler checks it for
	 * null and does nothing otherwise.
	 */
	private OnIntroductionFragmentListener mListener;
	/**
	 * Stays -1 until onCreateView copies the request id from the arguments.
	 */
	private int mRequestId = -1;
	private FloatingActionButton mNextButton;
	private Button mBackButton;
	private Button mFinishButton;
	private Button mSkipIntroduction;
	/**
	 * Kept so onConfirmClosed can dismiss the dialog opened by the read-more button.
	 */
	private DialogWebviewFragment mDialogWebviewFragment;

	/**
	 * Pass -1 for backgroundResId or imageResId to omit the background or image; null readmore strings
	 * hide the read more button, and a null or empty finishButtonText hides the finish button.
	 */
	public static IntroductionFragment newInstance(int requestId, int backgroundResId, int imageResId, String headline, String text, boolean backButton, boolean skipButton, String readmoreTitle, String readmoreDescription, String finishButtonText)
	{
		IntroductionFragment infoFragment = new IntroductionFragment();

		Bundle arguments = new Bundle();

		// These keys must match the reads in onCreateView exactly. A mismatched key reads back as
		// null, 0 or false depending on the getter.
		arguments.putInt("requestid", requestId);
		arguments.putString("headline", headline);
		arguments.putString("text", text);
		arguments.putInt("backgroundResId", backgroundResId);
		arguments.putBoolean("showbackbutton", backButton);
		arguments.putInt("imageResId", imageResId);
		arguments.putBoolean("showskipbutton", skipButton);
		arguments.putString("readmoreTitle", readmoreTitle);
		arguments.putString("readmoreDescription", readmoreDescription);
		arguments.putString("finishButtonText", finishButtonText);
		infoFragment.setArguments(arguments);

		return infoFragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if (activity instanceof OnIntroductionFragmentListener) {
			mListener = (OnIntroductionFragmentListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_introduction, container, false);

		final Bundle arguments = getArguments();

		final TextView headlineTextView = (TextView) view.findViewById(R.id.introductionFragmentHeadline);
		final TextView textTextView = (TextView) view.findViewById(R.id.introductionFragmentText);

		headlineTextView.setText(arguments.getString("headline"));
		textTextView.setText(arguments.getString("text"));

		mRequestId = arguments.getInt("requestid");
		boolean showBackButton = arguments.getBoolean("showbackbutton");
		boolean showSkipButton = arguments.getBoolean("showskipbutton");

		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.introductionFragmentContainer);
		// A value of -1 keeps the layout's own background; any other value is used as a drawable
		// resource id.
		if (arguments.getInt("backgroundResId") != -1)
			layout.setBackgroundResource(arguments.getInt("backgroundResId"));

		ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
		// Analytics is initialised on every view creation and captured by the read-more click
		// handler below.
		final Analytics analytics = new AnalyticsImpl();
		analytics.init(getContext(), getString(R.string.analytics_id));

		/*
		 * If no resource image has been set. hide the image layer.
		 */
		if (arguments.getInt("imageResId") != -1) {
			imageView.setImageResource(arguments.getInt("imageResId"));
		} else {
			imageView.setVisibility(View.GONE);
		}

		/*
		 * Next/Finish intro button
		 */
		mNextButton = (FloatingActionButton) view.findViewById(R.id.introductionFragmentNext);
		mBackButton = (Button) view.findViewById(R.id.introductionFragmentBack);

		mNextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mListener != null) {
					// The request id tells the host which page was left; for example, a page
					// created with requestId 2 reports 2.
					mListener.onIntroductionFragmentNext(mRequestId);
				}
			}
		});

		mBackButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mListener != null) {
					mListener.onIntroductionFragmentPrevious(mRequestId);
				}
			}
		});

		if (showBackButton) {
			mBackButton.setVisibility(View.VISIBLE);
		} else {
			mBackButton.setVisibility(View.GONE);

		}

		mSkipIntroduction = (Button) view.findViewById(R.id.skipIntroduction);
		mSkipIntroduction.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mListener != null) {
					mListener.onSkipIntroduction();
				}
			}
		});

		if (showSkipButton) {
			mSkipIntroduction.setVisibility(View.VISIBLE);
		} else {
			mSkipIntroduction.setVisibility(View.GONE);
		}

		final String readmoreTitle = arguments.getString("readmoreTitle");
		final String readmoreText = arguments.getString("readmoreDescription");

		// Only show read more button, if title and description has been set.
		if (readmoreTitle != null && readmoreText != null) {
			Button readmoreButton = (Button) view.findViewById(R.id.readmoreButton);
			readmoreButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Request id 100 and showOkOnly false are fixed for this dialog.
					// DialogWebviewFragment shows its own asset page regardless of the title and
					// text passed here.
					showConfirmDialog(100, readmoreTitle, readmoreText, false);
					analytics.logEvent(getContext(), "Show terms");
				}
			});

			readmoreButton.setText(readmoreTitle);
			readmoreButton.setVisibility(View.VISIBLE);
		}

		final String finishButtonText = arguments.getString("finishButtonText");
		mFinishButton = (Button) view.findViewById(R.id.finishButton);

		// Only show the finished button if the text has been set.
		if (finishButtonText != null && !finishButtonText.equals("")) {
			mFinishButton.setVisibility(View.VISIBLE);
			mFinishButton.setText(finishButtonText);
			mFinishButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mListener != null) {
						mListener.onIntroductionFragmentNext(mRequestId);
					}
				}
			});

			mNextButton.hide();
		}

		return view;
	}

	/**
	 * Method to show a confirm dialog
	 *
	 * @param requestId   Id of the request
	 * @param title       Headline of the message
	 * @param text        Text of the message
	 * @param showOkOnly  Only OK button or both OK and Cancel button.
	 */
	private void showConfirmDialog(int requestId, String title, String text, boolean showOkOnly)
	{
		DialogWebviewSetting setting = new DialogWebviewSetting(title, text, requestId, showOkOnly, "");

		mDialogWebviewFragment = DialogWebviewFragment.newInstance(setting);
		mDialogWebviewFragment.show(getFragmentManager(), TAG_DIALOG_CONFIRM_FRAGMENT);
	}

	@Override
	public void onConfirmClosed(boolean confirmed, int requestId)
	{
		Log.e(TAG, "MVA onconfirmclosed");
		// Null-checked because the dialog only exists after the read-more button has been pressed.
		// Dismissing with state loss avoids an exception when this is called after state is saved.
		if (mDialogWebviewFragment != null) {
			mDialogWebviewFragment.dismissAllowingStateLoss();
		}
	}

	/**
	 * Listener for the intro fragments
	 */
	public interface OnIntroductionFragmentListener
	{
		void onIntroductionFragmentNext(int requestId);

		void onIntroductionFragmentPrevious(int requestId);

		void onSkipIntroduction();
	}

}
