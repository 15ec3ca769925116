/*
 * Cocos2d-x activity that records itself in MainActivityHolder when created, which restart relies
 * on, and hands every GL-thread task to the native onGLThreadSchedule instead of running it
 * directly.
 */
package com.misarel.android;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BaseActivity extends Cocos2dxActivity { 
    @Override 
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        MainActivityHolder.setActivity(this);
    } 
    @Override   
    public void runOnGLThread(final Runnable r) {
        super.runOnGLThread(new Runnable() {

            @Override
            public void run() {
                onGLThreadSchedule(r);
            }
        });

    }

    private static native void onGLThreadSchedule(Runnable r);

    public void startGame () {
        super.initGame();
    }
}
