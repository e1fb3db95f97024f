/*
 * Sends a badge-count broadcast that carries the count, this package's name and its launcher
 * class; clearing the badge is a count of zero.
 */
package badge;

import android.content.Context;
import android.content.Intent;

// The launcher icon's badge count, sent with the broadcast that launchers read.
public class Badge {

    public static void set(Context context, int count) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badge.putExtra("badge_count", count);
        badge.putExtra("badge_count_package_name", context.getPackageName());
        // The class comes from the package's launch intent, so it names whichever activity the
        // manifest marks as the launcher.
        badge.putExtra("badge_count_class_name", launcher.getComponent().getClassName());
        context.sendBroadcast(badge);
    }

    public static void clear(Context context) {
        set(context, 0);
    }
}
