package com.misarel.arda.sdk;

import com.misarel.arda.MainActivity;

/**
 * Receives the main activity's lifecycle for a channel SDK. The base class keeps the activity and
 * finishes it on a confirmed exit; the lifecycle hooks do nothing here.
 */
public class MainActivityController {
    protected MainActivity activity;

    public void onCreate(MainActivity activity) {
        this.activity = activity;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onConfirmExit() {
        activity.finish();
    }
}
