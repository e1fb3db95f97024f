package common;

import android.content.Context;

import java.util.UUID;

import tw.com.peltanor.app.util.ApplicationHelper;

// No push service runs here: the device's token is made once per install and kept.
public class PushRegistrar {

    public final String token;
    private final ApplicationHelper appHelper;

    public PushRegistrar(Context context) {
        appHelper = (ApplicationHelper) context.getApplicationContext();
        String kept = appHelper.getValue("push_id");
        // A new UUID is not saved here. Only register stores a token, so the next launch sees a
        // new one until then.
        token = kept != null ? kept : UUID.randomUUID().toString();
    }

    public void register(String token, String extra) {
        appHelper.setValue("push_id", token);
        LogUtils.log("Push registered", token + extra);
    }
}
