package com.misarel.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (mvn -q test-compile exec:exec@start): Robolectric as the host creates the
 * manifest's application, launches the launcher activity and runs its main looper until the game
 * has started. The app's log goes to stdout (robolectric.logging=stdout). Not a test.
 */
@RunWith(AppRunner.class)
public class StartApp {
    private static final long TIMEOUT_MS = 120 * 1000;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (content.getChildCount() == 0) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                throw new AssertionError("launch stopped: " + shadowOf(dialog).getMessage());
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the game did not start in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // let the reports queued during the start reach the server before the process ends
        Thread.sleep(1000);
        System.out.println("[start] " + launcher.getSimpleName() + " is running the game");
    }
}
