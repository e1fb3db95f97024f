/*
 * Writes each key and value as one debug line under a fixed tag.
 */
package common;

import android.util.Log;

public class LogUtils {

    public static void log(String key, Object value) {
        Log.d("peltanor", key + ": " + value);
    }
}
