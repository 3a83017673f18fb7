/*
 * Settings screen built from the preference XML resource. Its key constants are shared with the
 * dashboard, which reads the saved values and writes the server's interval back under
 * KEY_PREF_INTSUB.
 */
package com.telnedor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Activity_Settings extends PreferenceActivity {

    /**
     * KEY_PREF_INTSUB: integer.
     */
    public static final String KEY_PREF_INTSUB = "pref_intsub";
    /**
     * KEY_PREF_USERNAME: string.
     */
    public static final String KEY_PREF_USERNAME = "pref_username";
    /**
     * KEY_PREF_APPKEY: String.
     */
    public static final String KEY_PREF_APPKEY = "pref_appkey";
    /**
     * KEY_PREF_WHEEL: string.
     */
    public static final String KEY_PREF_WHEEL = "pref_wheel";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
	
}
