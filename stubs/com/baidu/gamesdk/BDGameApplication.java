/*
 * Stand-in for Baidu's game SDK application class (com.baidu.gamesdk.BDGameApplication), part of a
 * billing and sign-in SDK that can't be had here. The real one sets its SDK up in onCreate; this
 * one only logs that it did.
 */
package com.baidu.gamesdk;

import android.app.Application;
import android.util.Log;

public class BDGameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("BDGameApplication", "Baidu game SDK stand-in ready for " + getPackageName());
    }
}
