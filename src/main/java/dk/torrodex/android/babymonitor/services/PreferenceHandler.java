/*
 * Reads the app's default SharedPreferences by string key. The third argument of each getData
 * picks the overload, matching the type of TYPE_BOOL, TYPE_INTEGER or TYPE_STRING.
 */
package dk.torrodex.android.babymonitor.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHandler {

	public static final boolean TYPE_BOOL = true;
	public static final int TYPE_INTEGER = 1;
	public static final String TYPE_STRING = "string";
	private SharedPreferences mSharedPref;
	private Context mContext;
	public static final String AUDIOMONITOR_TRIGGERDELAY = "audiomonitor_triggerdelay";
	@Deprecated
	public static final String AUDIOMONITOR_ENABLE_EXTRANAL_SPEAKER = "audiomonitor_enableexternalspeaker";
	public static final String AUDIOMONITOR_ALLOW_MUTE = "audiomonitor_allowmuting";
	public static final String AUDIOMONITOR_ADDTOSLEEPLOG = "audiomonitor_addtosleeplog";
	
	public PreferenceHandler(Context context) {
		mContext = context;
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public int getData(String key, String def, int value){
		// The integer is stored as text, so def must be a number in text form, e.g. "5"; a
		// non-numeric stored value or default throws NumberFormatException.
		return Integer.parseInt(mSharedPref.getString(key, def));
	}

	public boolean getData(String key, boolean def, boolean value){
		return mSharedPref.getBoolean(key, def);
	}
	
	public String getData(String key, String def, String value){
		return mSharedPref.getString(key, def);
	}
}
