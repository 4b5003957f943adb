/*
 * Shows the advanced audio monitor settings as a preference screen built from an XML resource;
 * AudioMonitorSetup opens it from its options menu.
 */
package dk.torrodex.android.babymonitor.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import dk.torrodex.android.babymonitor.R;

public class AudioMonitorSetupAdvanced extends PreferenceActivity {

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences_audiomonitor);
	}
}
