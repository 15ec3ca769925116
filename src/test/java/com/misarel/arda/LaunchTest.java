/*
 * Drives app start-up under Robolectric. Launching MainActivity extracts the bundled assets,
 * native library, plist and apk_uuid into the app's folders, records the bundle version and the
 * static config key under Caches, loads the library and adds the game view. setUp deletes the data
 * folder and makes AsyncTask work run on the calling thread, so each launch finishes its
 * extraction before the main looper is idled; tearDown deletes the folder again. Further tests
 * cover a second launch with nothing to redo, extraction from a hand-built APK, the failure dialog
 * and retry, restart, the crash handler and the exit confirmation.
 */
package com.misarel.arda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.misarel.android.ApplicationHelper;
import com.misarel.android.MetaInfo;
import com.misarel.canon.baiduDK.R;
import com.misarel.start.AppRunner;
import com.misarel.start.Await;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppRunner.class)
public class LaunchTest {
    /** Where the code keeps the game's assets and crash logs on this machine. */
    private static final File ROOT = new File("/data/data/com.misarel.canon.baiduDK");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Parent of the files folder; the library is expected under external_lib, and the plist and
     * apk_uuid under files.
     */
    private File dataDir;
    /**
     * The 32 hex digits in the static config asset's name; a launch must write them to
     * Caches/static_config.md5.
     */
    private String staticConfigKey;

    @Before
    public void setUp() throws IOException {
        // Starting from an empty folder makes each launch behave as a first install.
        FileUtils.deleteDirectory(ROOT);
        // With AsyncTask work run inline, the extraction finishes inside the launch call, so its
        // files can be checked right away.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        dataDir = app.getFilesDir().getParentFile();
        for (String name : app.getAssets().list("")) {
            // For static_config.<32 hex digits>.xml, the prefix "static_config." is 14 characters
            // long, so substring(14, 46) takes exactly the 32-digit key.
            if (name.matches("static_config\\.[0-9a-f]{32}\\.xml")) {
                staticConfigKey = name.substring(14, 46);
            }
        }
    }

    @After
    public void tearDown() throws IOException {
        FileUtils.deleteDirectory(ROOT);
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs the posted work before the activity is returned.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String asset(String name) throws IOException {
        InputStream in = app.getAssets().open(name);
        try {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static String read(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    private static boolean gameStarted(MainActivity activity) {
        // The game counts as started when exactly one view sits in the content frame; the failure
        // test expects that count not to be reached.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() == 1;
    }

    @Test
    public void launchExtractsLoadsTheLibraryAndStartsTheGame() throws Exception {
        MainActivity activity = launch();

        assertTrue(new File(ROOT, "Assets/static_config." + staticConfigKey + ".xml").isFile());
        // The cached bundle version is the asset's text with surrounding whitespace trimmed.
        assertEquals(asset("bundleVersion").trim(), read(new File(ROOT, "Caches/bundleVersion")));
        assertEquals(staticConfigKey, read(new File(ROOT, "Caches/static_config.md5")));
        assertTrue(new File(dataDir, "external_lib/libhegame.so").isFile());
        assertEquals(asset("StartupConfig.plist"), read(new File(dataDir, "files/StartupConfig.plist")));
        assertEquals(asset("apk_uuid"), read(new File(dataDir, "files/apk_uuid")));
        assertTrue(gameStarted(activity));
        // A dialog exists even after a good launch, because isShowing is called on it, but it must
        // not be showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // the loaded native library runs what is scheduled on the GL thread
        final CountDownLatch ran = new CountDownLatch(1);
        // A one-element array lets the anonymous Runnable hand the thread name back, and waiting
        // on the latch orders that write before it is read.
        final String[] thread = new String[1];
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                thread[0] = Thread.currentThread().getName();
                ran.countDown();
            }
        });
        // Ten seconds bounds the wait in case the GL thread never runs the task.
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        assertEquals("GLThread", thread[0]);
    }

    @Test
    public void secondLaunchWithUnchangedVersionsExtractsNothing() throws Exception {
        launch();
        File plist = new File(dataDir, "files/StartupConfig.plist");
        // Changing the plist and deleting the static config make a second extraction visible: had
        // one run, the plist would read differently and the file would exist again.
        FileUtils.writeStringToFile(plist, "kept", StandardCharsets.UTF_8);
        File staticConfig = new File(ROOT, "Assets/static_config." + staticConfigKey + ".xml");
        assertTrue(staticConfig.delete());

        MainActivity second = launch();

        assertEquals("kept", read(plist));
        assertFalse(staticConfig.exists());
        assertTrue(gameStarted(second));
    }

    @Test
    public void applicationHelperExtractsFromTheApkAndLoadsTheLibrary() throws Exception {
        // Without an activity, handleApkUUid extracts the library, plist and apk_uuid, and
        // loadLibrary then loads the extracted library.
        ApplicationHelper.handleApkUUid(app);
        assertTrue(new File(dataDir, "external_lib/libhegame.so").isFile());
        assertEquals(asset("StartupConfig.plist"), read(new File(dataDir, "files/StartupConfig.plist")));
        assertEquals(asset("apk_uuid"), read(new File(dataDir, "files/apk_uuid")));
        ApplicationHelper.loadLibrary(app, true);

        // an APK that also carries game resources and scripts
        File apk = new File(dataDir, "game.apk");
        // Each entry holds its own path as its content, so the extracted main.lua can be matched
        // against its name.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        String[] entries = {"assets/bundleVersion", "assets/static_config." + staticConfigKey + ".xml",
                "assets/src/main.lua", "assets/resource/ui/logo.png", "assets/embed/font.ttf",
                "assets/other/skipped.txt"};
        for (String entry : entries) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(entry.getBytes(StandardCharsets.UTF_8));
        }
        zip.close();
        // Pointing sourceDir at the hand-built zip makes handleBundleVersion read that file as the
        // installed APK.
        app.getApplicationInfo().sourceDir = apk.getPath();

        ApplicationHelper.handleBundleVersion(app, null);

        File assets = new File(dataDir, "Assets");
        assertEquals("assets/src/main.lua", read(new File(assets, "src/main.lua")));
        assertTrue(new File(assets, "resource/ui/logo.png").isFile());
        assertTrue(new File(assets, "embed/font.ttf").isFile());
        assertTrue(new File(assets, "static_config." + staticConfigKey + ".xml").isFile());
        // Entries under src, resource and embed, plus the static config, are copied into Assets,
        // but the entry under other is not.
        assertFalse(new File(assets, "other/skipped.txt").exists());
        assertEquals(staticConfigKey, read(new File(dataDir, "Caches/static_config.md5")));
        assertEquals(asset("bundleVersion").trim(), read(new File(dataDir, "Caches/bundleVersion")));
    }

    @Test
    public void failedExtractionIsReportedAndRetriedOnTheNextLaunch() throws Exception {
        File uuid = new File(dataDir, "files/apk_uuid");
        String abi = MetaInfo.getCpuAbi();
        // a 64-bit ARM device, for which the APK has no library
        ReflectionHelpers.setStaticField(MetaInfo.class, "cpuAbi", "arm64-v8a");
        ApplicationHelper.handleApkUUid(app);
        // Without a library for this ABI, apk_uuid is never written, and a later launch therefore
        // treats extraction as not yet done.
        assertFalse(uuid.exists());
        MainActivity activity = launch();
        assertFalse(uuid.exists());
        assertFalse(gameStarted(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to extract assets", shadowOf(dialog).getMessage().toString());

        // a write error while the bundle is copied
        ReflectionHelpers.setStaticField(MetaInfo.class, "cpuAbi", abi);
        // A plain file named Caches stands where the folder must go, so recording the versions
        // fails during the second launch.
        FileUtils.writeStringToFile(new File(ROOT, "Caches"), "not a folder", StandardCharsets.UTF_8);
        // Dismissing the first dialog means that a showing dialog below can only have been raised
        // by the second launch.
        dialog.dismiss();
        activity = launch();
        assertFalse(gameStarted(activity));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Unable to extract assets", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void restartStartsTheLaunchIntent() {
        MainActivity activity = launch();
        // restart needs no activity argument; the intent it starts must target MainActivity and
        // include FLAG_ACTIVITY_CLEAR_TOP.
        ApplicationHelper.restart();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void crashHandlerWritesTheThreadAndStackToErrorlogs() throws Exception {
        // Times are taken in seconds, like the stamp in the crash file name; the before and after
        // bounds allow for a second boundary passing in between.
        long before = System.currentTimeMillis() / 1000;
        // The installed default handler is called directly, with a thread object that was never
        // started, so no real crash occurs.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(new Thread("worker-7"), new IllegalStateException("boom"));
        long after = System.currentTimeMillis() / 1000;

        File[] logs = new File(ROOT, "errorlogs").listFiles();
        assertEquals(1, logs.length);
        String name = logs[0].getName();
        assertTrue(name, name.matches("ANDROID_JAVA_\\d+\\.crash"));
        // "ANDROID_JAVA_" is 13 characters and ".crash" is 6, so ANDROID_JAVA_123.crash yields
        // 123.
        long seconds = Long.parseLong(name.substring(13, name.length() - 6));
        assertTrue(seconds >= before && seconds <= after);
        String crash = read(logs[0]);
        assertTrue(crash.startsWith("worker-7 crashed\n"));
        assertTrue(crash.contains("java.lang.IllegalStateException: boom"));
        // The exception was created in this test, so its stack trace holds a frame naming this
        // class.
        assertTrue(crash.contains("at " + LaunchTest.class.getName()));
    }

    @Test
    public void backThenConfirmExitsThroughThe91Sdk() throws Exception {
        final MainActivity activity = launch();
        // Pressing back only asks for confirmation; the activity must not be finishing until the
        // positive button is pressed.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.exit_confirm), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finishing is polled rather than checked at once, since it need not happen within the
        // click itself.
        Await.until("the activity to finish", activity::isFinishing);
    }
}
