/*
 * Keeps string settings in the default shared preferences: a missing key reads as null, and writes
 * go through apply. Callers cast the application context to this class.
 */
package tw.com.peltanor.app.util;

import android.app.Application;
import android.preference.PreferenceManager;

public class ApplicationHelper extends Application {

    public String getValue(String key) {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(key, null);
    }

    public void setValue(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, value).apply();
    }
}
