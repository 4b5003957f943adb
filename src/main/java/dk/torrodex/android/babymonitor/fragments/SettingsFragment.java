package dk.torrodex.android.babymonitor.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import dk.torrodex.android.babymonitor.R;

/**
 * Shows the audio monitor preferences (R.xml.preferences_audiomonitor, stored in the default
 * SharedPreferences) and forwards every preference change to the hosting activity through
 * {@link OnSettingsFragmentInterface} while the fragment is resumed.
 */
public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private OnSettingsFragmentInterface mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without the interface is allowed; changes are then only stored.
        if (activity instanceof OnSettingsFragmentInterface) {
            mListener = (OnSettingsFragmentInterface) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a change arriving after detach does not reach the old activity.
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_audiomonitor);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Changes are forwarded only between onResume and onPause. Changes made while paused are
        // stored but not reported.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume; leaving it registered would keep forwarding
        // changes after the pause.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // key is null when the preferences are cleared; there is nothing to report then.
        if (mListener != null && key != null) {
            mListener.onSettingsFragmentSharedPreferenceChanged(sharedPreferences, key);
        }
    }

    /**
     * Implemented by the activity hosting the settings, to react to changed preferences.
     */
    public interface OnSettingsFragmentInterface {
        /**
         * key is never null here, because cleared preferences are not reported.
         */
        void onSettingsFragmentSharedPreferenceChanged(SharedPreferences sharedPreferences, String key);
    }
}
