/*
 * Stand-in for the 91 platform SDK (com.nd.complatform.ND91GameSdk), a sign-in service that can't
 * be had here. It logs what it is given; exit91 finishes the current activity, as the platform's
 * exit does.
 */
package com.nd.complatform;

import android.app.Activity;
import android.util.Log;

public class ND91GameSdk {
    private static final String TAG = "ND91GameSdk";

    private static Activity currentActivity;

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
        Log.i(TAG, "current activity: " + activity);
    }

    public static void init91SDK(int appId, String appKey) {
        Log.i(TAG, "init, app id " + appId + ", app key " + appKey);
    }

    public static void pause91() {
        Log.i(TAG, "pause");
    }

    public static void resume91() {
        Log.i(TAG, "resume");
    }

    public static void stop91() {
        Log.i(TAG, "stop");
    }

    public static void exit91() {
        Log.i(TAG, "exit");
        if (currentActivity != null && !currentActivity.isFinishing()) {
            currentActivity.finish();
        }
    }
}
