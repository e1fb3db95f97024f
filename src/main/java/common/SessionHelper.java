/*
 * Puts the stored national_id preference into the WebView cookie store for the app server, so
 * pages loaded from there receive it.
 */
package common;

import android.content.Context;
import android.webkit.CookieManager;

import tw.com.peltanor.app.util.ApplicationHelper;

public class SessionHelper {

    public static void restoreSession(Context context) {
        String nationalId = ((ApplicationHelper) context.getApplicationContext()).getValue("national_id");
        CookieManager.getInstance().setCookie("http://app-server.example", "national_id=" + nationalId);
    }
}
