package pages;

import common.LogUtils;

// Counts how often the native tab is shown.
public class Tracker {

    private static int views;

    public static void init() {
        views = 0;
    }

    static void trackView() {
        // Pre-increment, so the first view logs 1.
        LogUtils.log("Native tab views", ++views);
    }
}
