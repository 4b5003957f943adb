/*
 * Declares an empty dialog fragment with only the no-argument constructor the framework requires.
 */
package dk.torrodex.android.babymonitor.fragments;

import android.app.DialogFragment;

public class AudioLogAddDialogFragment extends DialogFragment {

	public AudioLogAddDialogFragment() {
	}

}
