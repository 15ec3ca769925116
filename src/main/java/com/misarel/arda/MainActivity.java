/*
 * Runs the launcher screen. onCreate stores the activity in a static field, gives the lifecycle to
 * a channel controller, then starts extraction; the extraction callbacks drive a progress dialog
 * and then either start the game or show the failure text. Each later lifecycle method calls super
 * and then forwards to that same controller, so controller must be set in onCreate before any of
 * them run. The back key asks for confirmation and leaves the exit itself to the controller.
 */
package com.misarel.arda;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.misarel.android.BaseActivity;
import com.misarel.arda.sdk.MainActivityController;
import com.misarel.canon.baiduDK.R;
import com.misarel.canon.nd91.ND91MainActivityController;

import java.io.IOException;

/**
 * The launcher activity: hands its lifecycle to the channel's controller, extracts the game's
 * files from the APK with a progress dialog, then starts the game.
 */
public class MainActivity extends BaseActivity {
    static final String TAG = MainActivity.class.getName();

    /**
     * Set to the newest instance in onCreate; nothing in this class clears it.
     */
    public static MainActivity mainActivity;

    /**
     * Created in onCreate. The lifecycle methods and the exit dialog call it without a null check.
     */
    private MainActivityController controller;
    /**
     * Null until the first progress report and null again after finish, so each extraction creates
     * the dialog once and dismisses it once.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        // The controller gets the activity before extraction starts, so its hooks can rely on it.
        controller = new ND91MainActivityController();
        controller.onCreate(this);
        try {
            // The constructor can throw IOException, which the catch below handles; execute starts
            // the extraction.
            new ApkExtractorTask(this, new ApkExtractorTask.ApkExtractorProcessCallback() {
                @Override
                public void process(String filename, int startAt, int total) {
                    // Built on the first report, so an extraction that reports no progress shows
                    // no dialog; it is not cancelable, so the back key cannot close it midway.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(MainActivity.this);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setTitle(R.string.extracting);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                    // Every report resets max and progress: process("a.png", 3, 10) shows 3 of 10
                    // with a.png as the message.
                    progressDialog.setMax(total);
                    progressDialog.setProgress(startAt);
                    progressDialog.setMessage(filename);
                }

                @Override
                public void finish(String result) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Only the exact string "Success" starts the game; any other result text is
                    // shown in an alert.
                    if ("Success".equals(result)) {
                        startGame();
                    } else {
                        showMessage(result);
                    }
                }
            }).execute();
        } catch (IOException e) {
            // If the APK cannot be opened, extraction is skipped and the exception message is
            // shown instead.
            Log.e(TAG, "Unable to open the apk", e);
            showMessage(e.getMessage());
        }
    }

    /**
     * The OK button has no listener, so it only closes the alert.
     */
    private void showMessage(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onBackPressed() {
        // OK hands the exit to controller.onConfirmExit, and the base controller finishes the
        // activity; Cancel only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(R.string.exit_confirm)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        controller.onConfirmExit();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void onResume() {
        // Each hook calls super before the controller, so the controller sees the activity after
        // the activity's own lifecycle step.
        super.onResume();
        controller.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        controller.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        controller.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        controller.onDestroy();
    }
}
