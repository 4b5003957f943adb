/*
 * Presents a non-cancelable dialog listing phone book entries, and reports the chosen contact
 * data, or a cancel, to the host activity. newInstance serializes the list and a request id into
 * the arguments, and onCreateDialog reads them back. The list feeds a ContactInfoDialogAdapter
 * inside a custom view. Both row taps and the single button report through
 * OnSelectContactInfoDialogListener.onContactSelected.
 */
package dk.torrodex.android.babymonitor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import dk.torrodex.android.babymonitor.R;
import dk.torrodex.android.babymonitor.adapters.ContactInfoDialogAdapter;
import dk.torrodex.android.babymonitor.models.PhoneBookItem;

import java.util.ArrayList;

public class SelectContactInfoDialogFragment extends DialogFragment
{
	private static final String TAG = SelectContactInfoDialogFragment.class.getSimpleName();

	private static final String BUNDLE_KEY_PHONEBOOK_ITEMS = "BUNDLE_KEY_PHONEBOOK_ITEMS";
	private static final String BUNDLE_KEY_REQUESTID = "BUNDLE_KEY_REQUESTID";

	private ContactInfoDialogAdapter mAdapter;

	public static SelectContactInfoDialogFragment newInstance(ArrayList<PhoneBookItem> items, int requestId)
	{
		SelectContactInfoDialogFragment fragment = new SelectContactInfoDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable(BUNDLE_KEY_PHONEBOOK_ITEMS, items);
		args.putInt(BUNDLE_KEY_REQUESTID, requestId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Unchecked cast. The key is private and only newInstance writes it, so it always holds
		// the ArrayList stored there.
		final ArrayList<PhoneBookItem> items = (ArrayList<PhoneBookItem>) getArguments().getSerializable(BUNDLE_KEY_PHONEBOOK_ITEMS);
		final int requestId = getArguments().getInt(BUNDLE_KEY_REQUESTID);
		mAdapter = new ContactInfoDialogAdapter(getActivity(), items);

		// Get the layout inflater
		setCancelable(false);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated with no parent because the view is handed to the AlertDialog builder, which
		// attaches it itself.
		View messageView = inflater.inflate(R.layout.fragment_select_contactdata_dialog, null);

		ListView listView = (ListView) messageView.findViewById(R.id.listViewContactData);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (getActivity() instanceof OnSelectContactInfoDialogListener) {
					// A row without contact data in its tag reports an empty string instead of
					// null.
					String contactData = (view.getTag(R.id.tag_contact_data) != null) ? (String) view.getTag(R.id.tag_contact_data) : "";
					((OnSelectContactInfoDialogListener) getActivity()).onContactSelected(false, contactData, requestId);
				}

				// The dialog closes after a row tap even when the host does not implement the
				// listener.
				getDialog().dismiss();
			}
		});

		// Create the AlertDialog object and return it
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
				.setPositiveButton("Cancel", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						if (getActivity() instanceof OnSelectContactInfoDialogListener) {
							((OnSelectContactInfoDialogListener) getActivity()).onContactSelected(true, "", requestId);
						} else {
							Log.d(TAG, "Parent activity is not an instance of OnConfirmDialogListener");
						}
					}
				});

		alertDialogBuilder.setView(messageView);

		return alertDialogBuilder.create();
	}

	public interface OnSelectContactInfoDialogListener
	{
		void onContactSelected(boolean cancel, String contactData, int requestId);
	}
}
