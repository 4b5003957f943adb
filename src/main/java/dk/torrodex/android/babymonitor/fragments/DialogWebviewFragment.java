/*
 * Shows a full-screen dialog with a web view of a bundled HTML page and a single OK button. The
 * setting passed to newInstance is stored in the arguments, but the page itself is a fixed asset.
 * onResume stretches the dialog window to fill the screen. Pressing OK dismisses the dialog and
 * then notifies the host activity through OnConfirmDialogWebviewListener.
 */
package dk.torrodex.android.babymonitor.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.models.DialogWebviewSetting;

public class DialogWebviewFragment extends DialogFragment
{
	public static final String BUNDLE_KEY_SETTINGS = "BUNDLE_KEY_SETTINGS";
	private static final String TAG = DialogWebviewFragment.class.getSimpleName();
	private WebView mWebView;
	private Button mOkButton;

	public DialogWebviewFragment()
	{
		// Empty constructor required
	}

	public static DialogWebviewFragment newInstance(DialogWebviewSetting setting)
	{
		DialogWebviewFragment fragment = new DialogWebviewFragment();
		Bundle args = new Bundle();

		args.putSerializable(BUNDLE_KEY_SETTINGS, setting);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Fullscreen the dialog
		ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_dialog_webview, container, false);

		mWebView = (WebView) view.findViewById(R.id.dialog_webview);
		mOkButton = (Button) view.findViewById(R.id.ok_button);
		mWebView.loadUrl("file:///android_asset/termsandconditions.html");

		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Dismissing with state loss allowed means a click arriving after state is saved
				// does not throw. The result is always reported as not confirmed, with request id
				// 1.
				dismissAllowingStateLoss();
				if (getActivity() instanceof OnConfirmDialogWebviewListener) {
					((OnConfirmDialogWebviewListener) getActivity()).onConfirmClosed(false, 1);
				} else {
					Log.d(TAG, "Parent activity is not an instance of OnConfirmDialogListener");
				}
			}
		});

		return view;
	}

	public interface OnConfirmDialogWebviewListener
	{
		void onConfirmClosed(boolean confirmed, int requestId);
	}
}
