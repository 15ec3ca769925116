/*
 * Prepares native code and game assets from the installed APK at startup, and handles crashes and
 * process exit. handleApkUUid compares a uuid inside the APK with the copy kept in the files dir.
 * When they differ or either is missing, it extracts the ABI's native library into external_lib
 * and a startup config. loadLibrary with isMultiSignature true loads that extracted file, so it
 * needs handleApkUUid to have succeeded first. handleBundleVersion runs a similar version check
 * and unpacks matching asset folders into Assets. The crash handler and restart both end in exit,
 * which kills the process.
 */
package com.misarel.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;

import com.misarel.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;

public class ApplicationHelper {

    /**
     * Name of the version asset inside the APK and also of its cached copy under Caches; equal
     * trimmed contents let handleBundleVersion skip extraction.
     */
    public static final String BUNDLE_VERSION_FILENAME = "bundleVersion";
    public static final String STATIC_CONFIG_FLAG_FILENAME = "static_config.md5";

    public static final String APP_ASSETS_FOLDER = "Assets";
    public static final String RES_CACHE_FOLDER = "Caches";

    /**
     * Used for both the extraction target and the APK entry name; loadLibrary must resolve the
     * same name.
     */
    public static final String SO_NAME = "libhegame.so";

    static final String TAG = ApplicationHelper.class.getName();

    /**
     * Replaces the default uncaught exception handler without chaining to the previous one. The
     * handler logs the thread name and stack trace, writes them to
     * errorlogs/ANDROID_JAVA_<seconds>.crash, then kills the process; a failed write is only
     * logged.
     */
    public static void initJavaCrashHandler(final Context context) {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread th, Throwable ex) {

                File crashDir = new File("/data/data/" + context.getPackageName() + "/errorlogs");
                crashDir.mkdirs();

                StringWriter sw = new StringWriter();
                sw.write(th.getName() + " crashed" + "\n");
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                String crashMsg = sw.toString();
                Log.e(TAG, crashMsg);

                long sec = System.currentTimeMillis() / 1000;
                File crashFile = new File(crashDir, "ANDROID_JAVA_" + sec + ".crash");
                try {
                    FileUtils.writeStringToFile(crashFile, crashMsg);
                } catch (IOException e) {
                    Log.e(TAG, "write crash file error", e);
                }
                exit();
            }
        });
    }

    /**
     * Re-extracts when the stored uuid file is missing, when the APK has no assets/apk_uuid, or
     * when the two uuids differ; otherwise it returns early. Any failure is logged and swallowed,
     * and the zip is closed in finally on every path, including that early return.
     */
    public static void handleApkUUid(Context context){
        ZipExtractor zipExtractor = null;
        File uuidFile = new File(context.getFilesDir(), "apk_uuid");

        try {
            boolean shouldUpdateApk = true;
            String uuid = null;

            try{
                zipExtractor = new ZipExtractor(context.getApplicationInfo().sourceDir);

                final String UUID_PATH = "assets/apk_uuid";
                if (zipExtractor.exists(UUID_PATH)) {
                    uuid = zipExtractor.extractFileToString(UUID_PATH);
                }

                if (!uuidFile.exists() || uuid == null){
                    shouldUpdateApk = true;
                } else {
                    String apkUUID = FileUtils.readFileToString(uuidFile);
                    shouldUpdateApk = !apkUUID.equals(uuid);
                }

                if (!shouldUpdateApk){
                    return;
                }

                Log.i(TAG, "extracting so file");
                File soDir = new File(context.getFilesDir().getParentFile(), "external_lib");
                String soPath = new File(soDir,SO_NAME).getAbsolutePath();
                if (!soDir.exists() && !soDir.mkdir()) {
                    throw new IOException("Error when make folder '" + soDir.getPath() + "'");
                }

                try {
                    // For an ABI string of x86 the entry is lib/x86/libhegame.so.
                    zipExtractor.extractFile("lib/" + MetaInfo.getCpuAbi() + "/" + SO_NAME, soPath);
                } catch (Exception e){
                    Log.e(TAG, "Unable to extract so file, cpu:" + MetaInfo.getCpuAbi());
                    // Only x86 falls back to the armeabi-v7a build. On any other ABI the failure
                    // ends the extraction, so the uuid is not stored and it is retried next launch.
                    if (MetaInfo.getCpuAbi().equals("x86")){
                        zipExtractor.extractFile("lib/armeabi-v7a/" + SO_NAME, soPath);
                    } else {
                        throw e;
                    }
                }

                String configPath = "StartupConfig.plist";
                Log.i(TAG, "extracting " + configPath);
                zipExtractor.extractFile("assets/" + configPath, new File(context.getFilesDir(), configPath).getAbsolutePath());

                // Written last, only after both extractions succeed, so an earlier failure leaves
                // the old or absent marker and the next launch retries; with no uuid in the APK
                // nothing is stored and extraction repeats every launch.
                if(uuid != null) {
                    FileUtils.writeStringToFile(uuidFile,uuid);
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to extract files from apk", e);
            }
        }
        finally {
            if (zipExtractor != null) {
                try {
                    zipExtractor.close();
                } catch (IOException e) {
                    Log.e(TAG, "close zip extractor error", e);
                }
            }
        }
    }

    /**
     * With false, the system loader resolves "hegame" to libhegame.so among the app's installed
     * libraries; with true, it loads the absolute external_lib path written by handleApkUUid, and
     * System.load throws UnsatisfiedLinkError if that file is absent.
     */
    public static void loadLibrary(Context context, boolean isMultiSignature) {
        if (!isMultiSignature) {
            System.loadLibrary("hegame");
        } else {
            File soDir = new File(context.getFilesDir().getParentFile(), "external_lib");
            String soPath = new File(soDir,SO_NAME).getAbsolutePath();
            System.load(soPath);
        }
    }

    public static void handleBundleVersion(Context context, Activity activity) {
        String appAssetsPathStr = context.getFilesDir().getParentFile().getAbsolutePath() + File.separator+APP_ASSETS_FOLDER;
        String resCachePathStr = context.getFilesDir().getParentFile().getAbsolutePath() + File.separator+RES_CACHE_FOLDER;

        boolean forceUpdate = false;
        AssetManager assetManager = context.getAssets();

        String bundleVersion = null;
        try {
            // A missing bundleVersion asset ends the method with nothing extracted; trim drops
            // surrounding whitespace such as a trailing newline, so it cannot break the comparison
            // with the cached copy.
            bundleVersion = extractAssetsToString(assetManager,BUNDLE_VERSION_FILENAME);
            bundleVersion = bundleVersion.trim();
        } catch (IOException e) {
            Log.e(TAG, "Unable to extract assets from apk", e);
            return;
        }

        File bundleVersionFile = new File(resCachePathStr, BUNDLE_VERSION_FILENAME);
        // A read failure is logged and falls through to a full extraction, just as a mismatch
        // does.
        if (bundleVersionFile.exists()) {
            try {
                String oldVersion = FileUtils.readFileToString(bundleVersionFile);
                oldVersion = oldVersion.trim();
                boolean versionMatch = bundleVersion.equals(oldVersion);
                if (versionMatch) {
                    if (!forceUpdate) {
                        return;
                    }
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Unable to open bundle_version file", e);
            }
            Log.i(TAG, "Bundle exists, need upgrading");
        }else{
            Log.i(TAG, "First deploy, extracting bundle");
        }

        ZipExtractor zipExtractor = null;
        try {
            String apkPath = context.getApplicationInfo().sourceDir;
            Log.i(TAG, "apkPath is " + apkPath);
            zipExtractor = new ZipExtractor(apkPath);

            Enumeration<? extends ZipEntry> zipEntries = zipExtractor.entries();

            String staticFileAbsPath = null;

            String assetPrefix = "assets/";
            // matches() tests the whole entry name, but the alternatives are only prefixes:
            // assets/src/main.lua and assets/resources/x both match, while assets/fonts/a.ttf is
            // skipped.
            Pattern p = Pattern
                    .compile(assetPrefix +
                            "(resource|embed|src|static_config|bundleVersion).*");

            String staticFileRelPathPrefix = assetPrefix + "static_config.";
            int cnt = 0;
            while (zipEntries.hasMoreElements()) {
                ++ cnt;
                Log.i(TAG, "resource count:" + cnt +"/" + zipExtractor.size());
                ZipEntry zipEntry = zipEntries.nextElement();
                Matcher matcher = p.matcher(zipEntry.getName());
                if (matcher.matches()) {
                    // Drops the assets/ prefix, so assets/src/a.lua goes to <data
                    // dir>/Assets/src/a.lua.
                    File newFile = new File(appAssetsPathStr + File.separator
                            + zipEntry.getName().substring(assetPrefix.length()));
                    String oriFileName = newFile.getName();
                    // The length check picks a name made of static_config. (14 chars), a 32-char
                    // key and .xml (4 chars), 14 + 32 + 4 = 50; if several qualify, the last one
                    // in entry order wins.
                    if (zipEntry.getName().startsWith(staticFileRelPathPrefix)
                            && oriFileName.endsWith(".xml")
                            && oriFileName.length()==50) {//static_config.MD5KEY.xml
                        staticFileAbsPath = newFile.getAbsolutePath();
                    }
                    FileUtils.ensureFolder(newFile.getParentFile());
                    zipExtractor.extractFile(zipEntry, newFile.getAbsolutePath());
                }
            }
            if (null == staticFileAbsPath) {
                Log.e(TAG, "can not find static config file!");
            }else{
                File linkFile = new File(resCachePathStr,
                        STATIC_CONFIG_FLAG_FILENAME);
                // Takes the 32 characters between the last 36 and the last 4 of the path, i.e. the
                // key between static_config. and .xml.
                String staticFileMD5Key = staticFileAbsPath
                        .substring(staticFileAbsPath.length() - 36,
                                staticFileAbsPath.length() - 4);
                FileUtils.writeStringToFile(linkFile, staticFileMD5Key);
                // The version file is written last and only when a static config was found, so an
                // interrupted or incomplete extraction is repeated on the next launch.
                FileUtils.writeStringToFile(bundleVersionFile,bundleVersion);
            }

        } catch (IOException e) {
            Log.e(TAG, "Unable to extract assets from apk", e);
        }finally {
            if (zipExtractor != null) {
                try {
                    zipExtractor.close();
                } catch (IOException e) {
                    Log.e(TAG, "close zip extractor error", e);
                }
            }
        }
    }

    /**
     * IOUtils.toString without a charset reads with the platform default; closeQuietly ignores
     * close errors, so only open and read errors propagate.
     */
    static String extractAssetsToString(AssetManager assetManager, String name) throws IOException {
        InputStream in = assetManager.open(name);
        try {
            return IOUtils.toString(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public static void startCiService(Context context,String url) {
        try {
            CIServiceHelper ciService = CIServiceHelper.init(context, url);
            ciService.startService();
        } catch (Exception e) {
            Log.e(TAG, "Unable to initialize ci service", e);
        }
    }

    /**
     * Needs MainActivityHolder.ACTIVITY, which BaseActivity.onCreate sets. On the UI thread it
     * starts the package's launch intent with FLAG_ACTIVITY_CLEAR_TOP and then kills the current
     * process.
     */
    public static void restart(){
        Log.i(TAG, "restart ...");
        final Activity activity = MainActivityHolder.ACTIVITY;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = activity.getPackageManager()
                        .getLaunchIntentForPackage( activity.getPackageName() );
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(i);
                exit();
            }
        });
    }

    public static void exit(){
        int pid = android.os.Process.myPid();
        Log.i(TAG, "exit ..., pid: "  + pid);
        android.os.Process.killProcess(pid);
    }
}
