/*
 * Stand-in for the cocos2d-x engine's activity (org.cocos2dx.lib.Cocos2dxActivity), a whole game
 * engine that is not rebuilt here. It keeps the two calls that the game shell makes: a GL thread
 * that runs queued runnables in order, and initGame, which shows a plain solid-colour view where
 * the game's GL surface would be.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Cocos2dxActivity extends Activity {
    private static final String TAG = "Cocos2dxActivity";

    private final ExecutorService glThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "GLThread");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Runs r on the stand-in GL thread, after the runnables queued before it.
     */
    public void runOnGLThread(Runnable r) {
        glThread.execute(r);
    }

    protected void initGame() {
        View surface = new View(this);
        surface.setBackgroundColor(Color.rgb(0x1e, 0x5a, 0x96));
        setContentView(surface);
        Log.i(TAG, "game started");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        glThread.shutdown();
    }
}
