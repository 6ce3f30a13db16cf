/*
 * Opens a private SharedPreferences file named by a fixed package-style prefix followed by the
 * caller's name, and gives subclasses access to it through getPreferences.
 */
package net.bribetra.smartmallmobile.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesBase {
    public static final String TAG = "PreferencesBase";

    private static final String BASE_PREFS_NAME = "net.bribetra.smartmallmobile.";

    private SharedPreferences mPreferences = null;

    public PreferencesBase(Context context, String preferencesName) {
        // MODE_PRIVATE limits the file to the calling app, and the same name always returns the
        // same file.
        mPreferences = context.getSharedPreferences(BASE_PREFS_NAME + preferencesName, Context.MODE_PRIVATE);
    }

    protected SharedPreferences getPreferences() {
        return mPreferences;
    }
}
