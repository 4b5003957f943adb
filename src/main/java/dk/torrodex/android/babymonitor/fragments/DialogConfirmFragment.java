/*
 * Builds a non-cancelable alert dialog from a serialized DialogConfirmSetting carried in the
 * fragment arguments, and reports which button closed it to the host activity. newInstance stores
 * the setting so it survives re-creation, and onCreateDialog reads it back. Each button calls
 * OnConfirmDialogListener.onConfirmClosed with the setting's dialog id, so one activity can tell
 * several dialogs apart.
 */
package dk.torrodex.android.babymonitor.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import dk.torrodex.android.babymonitor.models.DialogConfirmSetting;

public class DialogConfirmFragment extends DialogFragment
{
	public static final String BUNDLE_KEY_SETTINGS = "BUNDLE_KEY_SETTINGS";
	private static final String TAG = DialogConfirmFragment.class.getSimpleName();

	public DialogConfirmFragment()
	{
		// Empty constructor required
	}

	public static DialogConfirmFragment newInstance(DialogConfirmSetting setting)
	{
		DialogConfirmFragment fragment = new DialogConfirmFragment();
		Bundle args = new Bundle();

		args.putSerializable(BUNDLE_KEY_SETTINGS, setting);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final DialogConfirmSetting setting = (DialogConfirmSetting) getArguments().getSerializable(BUNDLE_KEY_SETTINGS);
		// An empty label falls back to a default: an empty OK label shows "OK", while a label such
		// as "Yes" is used as given.
		String okButton = !setting.getOkButton().equals("") ? setting.getOkButton() : "OK";
		String cancelButton = !setting.getCancelButton().equals("") ? setting.getCancelButton() : "Cancel";
		// Back presses and outside taps do not close the dialog, so it can only end through one of
		// its buttons.
		setCancelable(false);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
				.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						// The result goes to the host activity, not to a parent fragment. Any
						// other host only gets a log line and no callback.
						if (getActivity() instanceof OnConfirmDialogListener) {
							((OnConfirmDialogListener) getActivity()).onConfirmClosed(true, setting.getDialogId());
						} else {
							Log.d(TAG, "Parent activity is not an instance of OnConfirmDialogListener");
						}
					}
				});

		// Only show the cancel button if its wanted.
		if (setting.isShowCancelButton()) {
			alertDialogBuilder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					if (getActivity() instanceof OnConfirmDialogListener) {
						((OnConfirmDialogListener) getActivity()).onConfirmClosed(false, setting.getDialogId());
					} else {
						Log.d(TAG, "Parent activity is not an instance of OnConfirmDialogListener");
					}
				}
			});
		}

		alertDialogBuilder.setTitle(setting.getTitle());
		alertDialogBuilder.setMessage(setting.getText());

		return alertDialogBuilder.create();
	}

	public interface OnConfirmDialogListener
	{
		void onConfirmClosed(boolean confirmed, int requestId);
	}
}
