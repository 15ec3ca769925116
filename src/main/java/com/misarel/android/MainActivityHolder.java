package com.misarel.android;

import android.app.Activity;

/**
 * The running game activity, for code that has no context of its own (ApplicationHelper.restart).
 */
public class MainActivityHolder {
    public static Activity ACTIVITY;

    public static void setActivity(Activity activity) {
        ACTIVITY = activity;
    }
}
