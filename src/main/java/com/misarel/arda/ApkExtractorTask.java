/*
 * Unpacks the native game library and bundled asset files from the app's own APK into local
 * storage on a background thread, then loads that library. The constructor opens the APK only to
 * count its entries, and doInBackground runs extractAssets. extractAssets first compares an
 * apk_uuid asset with a marker in the files directory to decide whether to re-extract libhegame.so
 * and StartupConfig.plist. It then compares the bundleVersion asset with a cached copy to decide
 * whether to re-extract the matching asset entries. Per-entry progress and a final result string
 * reach the callback on the UI thread.
 */
package com.misarel.arda;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.misarel.android.MetaInfo;
import com.misarel.android.ZipExtractor;
import com.misarel.android.utils.FileUtils;
import com.misarel.canon.nd91.StartupConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;

/**
 * The String result is one of three fixed messages built in doInBackground and handed to the
 * callback's finish.
 */
public class ApkExtractorTask extends AsyncTask<Void, Void, String> {
    static final String TAG = ApkExtractorTask.class.getName();

    public static final String BUNDLE_VERSION_FILENAME = "bundleVersion";
    public static final String STATIC_CONFIG_FLAG_FILENAME =
            "static_config.md5";
    public static final String APP_ASSETS_FOLDER = "Assets";
    public static final String RES_CACHE_FOLDER = "Caches";
    public static final String SO_NAME = "libhegame.so";
    private ApkExtractorProcessCallback processCallback;
    /**
     * Holds ze.size() of the APK, taken once at construction, and getEntryCount returns it.
     */
    private int miEntrySize = 0;
    private Activity context;
    private ZipExtractor ze;

    /**
     * Throws IOException if the APK at getPackageCodePath cannot be opened, so the task is never
     * built. The extractor is closed again at once, and extractAssets works through its own local
     * variable that shadows this field.
     */
    public ApkExtractorTask(Activity context,
                            ApkExtractorProcessCallback processCallback)
            throws IOException {
        super();
        this.context = context;
        String apkPath = context.getPackageCodePath();
        ze = new ZipExtractor(apkPath);
        this.processCallback = processCallback;
        miEntrySize = ze.size();
        ze.close();
    }

    public int getEntryCount() {
        return miEntrySize;
    }

    private void extractAssets() throws Exception {
        String appAssetsPath =
                MetaInfo.getAssetsStorageRoot() + File.separator +
                        APP_ASSETS_FOLDER;
        String resCachePath =
                MetaInfo.getAssetsStorageRoot() + File.separator +
                        RES_CACHE_FOLDER;
        // This local is reused for two opens of the APK: one for the library and startup config,
        // one for the asset entries.
        ZipExtractor ze = null;
        AssetManager assetMgr = context.getAssets();

        try {
            String apkUUIDFN = "apk_uuid";
            // Stays true unless the APK carries assets/apk_uuid and the stored marker file holds
            // the same text, so an APK without that asset re-extracts the library on every run.
            boolean needExtractSO = true;
            File apkUUIDFile = new File(context.getFilesDir(), apkUUIDFN);
            try {
                ze = new ZipExtractor(
                        context.getApplicationInfo().sourceDir);

                String apkUUID = null;
                if (ze.exists("assets/" + apkUUIDFN)) {
                    apkUUID = ze.extractFileToString("assets/" + apkUUIDFN);
                }
                if (apkUUIDFile.exists() && apkUUID != null) {
                    String existUUID = FileUtils.readFileToString(apkUUIDFile);
                    if (existUUID.equals(apkUUID)) {
                        needExtractSO = false;
                    }
                }

                if (needExtractSO) {
                    Log.i(TAG, "extracting so file");
                    // The folder is external_lib inside the parent of the files directory; mkdir
                    // creates only that last level.
                    final File sodir =
                            new File(
                                    context.getFilesDir().getParentFile(),
                                    "external_lib");
                    String sopath = new File(sodir, SO_NAME).getAbsolutePath();
                    if (!sodir.exists()) {
                        if (!sodir.mkdir()) {
                            throw new IOException("Error when make folder '" +
                                    sodir.getPath() + "'");
                        }
                    }
                    // For example, on an x86 device this first reads lib/x86/libhegame.so, and the
                    // catch below retries with lib/armeabi-v7a/libhegame.so.
                    try {
                        ze.extractFile("lib/" + MetaInfo.getCpuAbi() +
                                        "/" + SO_NAME,
                                sopath);
                    } catch (Exception e) {
                        Log.e(TAG,
                                "Unable to extract so file, cpu:" +
                                        MetaInfo.getCpuAbi());
                        // Only x86 falls back to the armeabi-v7a library. On other ABIs a failed
                        // extraction fails the task, and the uuid marker is not written.
                        if (MetaInfo.getCpuAbi().equals("x86")) {
                            ze.extractFile("lib/armeabi-v7a/" + SO_NAME,
                                    sopath);
                        } else {
                            throw e;
                        }
                    }
                    // extract bootup preference file
                    String sname = "StartupConfig.plist";
                    Log.i(TAG, "extracting " + sname);
                    ze.extractFile("assets/" + sname, new File(context.getFilesDir(), sname).getAbsolutePath());
                    // The marker is written only after the library and StartupConfig.plist were
                    // both extracted, so a failure in either leaves it stale and the next run
                    // tries again.
                    if (apkUUID != null) {
                        FileUtils.writeStringToFile(apkUUIDFile, apkUUID);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Unable to extract files from apk", e);
                // Rethrown so doInBackground can turn it into a failure result; an IOException
                // becomes "Unable to extract assets" and anything else "Not enough space".
                throw e;
            } finally {
                // Closed here because ze is reassigned to a new extractor below.
                if (ze != null) {
                    try {
                        ze.close();
                    } catch (IOException e) {
                        Log.e(TAG, "close zip extractor error", e);
                    }
                }
            }

            // A missing bundleVersion asset throws IOException, which fails the task, so no assets
            // are extracted.
            String bundleVersion = extractAssetsToString(assetMgr, BUNDLE_VERSION_FILENAME).trim();
            File versionFile = new File(resCachePath, BUNDLE_VERSION_FILENAME);
            // A matching cached version returns early, so no asset entries are extracted and the
            // callback gets no progress calls. If the cached file cannot be read, control falls
            // through to a full re-extraction.
            if (versionFile.exists()) {
                try {
                    String version =
                            FileUtils.readFileToString(versionFile).trim();
                    if (bundleVersion.equals(version)) {
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Unable to open bundle_version file", e);
                }
                Log.i(TAG, "Bundle exists, need upgrading");
            } else {
                Log.i(TAG, "First deploy, extracting bundle");
            }
            String apkPath = context.getApplicationInfo().sourceDir;
            Log.i(TAG, "apkPath is " + apkPath);
            ze = new ZipExtractor(apkPath);
            Enumeration<? extends ZipEntry> entries = ze.entries();

            String staticConfigFileName = null;
            String entryPrefix = "assets/";
            // matches() must cover the whole entry name, so only entries whose path after assets/
            // begins with static_config or bundleVersion are extracted. For example,
            // assets/bundleVersion goes to Assets/bundleVersion, keeping the path after the
            // prefix.
            Pattern pattern =
                    Pattern.compile(entryPrefix +
                            "(static_config|bundleVersion).*");

            int entryIndex = 0;

            String staticConfigPrefix = entryPrefix + "static_config.";

            final int totalSize = ze.size();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                Matcher matcher = pattern.matcher(entry.getName());

                if (matcher.matches()) {
                    File targetFile =
                            new File(appAssetsPath + File.separator +
                                    entry.getName().substring(entryPrefix.length()));
                    String filename = targetFile.getName();
                    if (entry.getName().startsWith(staticConfigPrefix) &&
                            filename.endsWith(".xml")) {
                        // The name is static_config. (14 characters) plus 32 characters plus .xml
                        // (4), which totals 50. Those 32 characters are what is later cut out as
                        // the flag value. If several entries qualify, the last one enumerated
                        // wins.
                        if (filename.length() == 50) {
                            staticConfigFileName =
                                    targetFile.getAbsolutePath();
                        }
                    }
                    FileUtils.ensureFolder(targetFile.getParentFile());

                    ze.extractFile(entry, targetFile.getAbsolutePath());

                    // Copied into finals for the Runnable. index counts only matched entries,
                    // while totalSize counts every entry in the APK, so index stays below
                    // totalSize.
                    final int index = entryIndex;
                    final String name = entry.getName();
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            processCallback.process(name, index, totalSize);
                        }
                    });

                    entryIndex++;
                }
            }

            // Returning here skips writing the version file, so the next launch extracts the
            // bundle again.
            if (staticConfigFileName == null) {
                Log.e(TAG, "can not find static config file!");
                return;
            }
            File staticLinkFile =
                    new File(resCachePath, STATIC_CONFIG_FLAG_FILENAME);
            // Cuts the 32 characters that sit between static_config. and .xml at the end of the
            // path. For example, a name ending in ...static_config.<32 chars>.xml gives just <32
            // chars>.
            String staticMd5 =
                    staticConfigFileName.substring(
                            staticConfigFileName.length() - 36,
                            staticConfigFileName.length() - 4);
            FileUtils.writeStringToFile(staticLinkFile, staticMd5);
            // The version file is written last, so an extraction that stops partway leaves the old
            // or no version, and the next run repeats it.
            FileUtils.writeStringToFile(versionFile, bundleVersion);
        } catch (IOException e) {
            Log.e(TAG, "Unable to extract assets from apk", e);
            throw e;
        } finally {
            if (ze != null) {
                try {
                    ze.close();
                } catch (IOException e) {
                    Log.e(TAG, "close zip extractor error", e);
                }
            }
        }
    }

    /**
     * Reads the whole asset into a String with IOUtils' default charset. The stream is closed
     * quietly whether or not reading succeeds, while a missing asset throws IOException from open.
     */
    static String extractAssetsToString(AssetManager assetManager,
                                        String filename) throws IOException {
        InputStream is = assetManager.open(filename);
        try {
            return IOUtils.toString(is);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * The library is loaded only after extractAssets returns normally; either failure returns
     * before any load.
     */
    @Override protected String doInBackground(Void... params) {
        try {
            extractAssets();
        } catch (IOException ex) {
            return "Unable to extract assets";
        } catch (Exception ex) {
            return "Not enough space";
        }
        // This must name the same external_lib folder that extractAssets writes to. A failed
        // extraction has already returned above, so the library is there.
        if (StartupConfig.isExternalLibLoaderEnabled()) {
            File sodir =
                    new File(MetaInfo.getFilesDir() + "/..", "external_lib");
            String sopath = new File(sodir, SO_NAME).getAbsolutePath();
            System.load(sopath);
        } else {
            // loadLibrary maps "hegame" to libhegame.so in the app's installed native library
            // directory, not to the copy extracted into external_lib.
            System.loadLibrary("hegame");
        }
        return "Success";
    }

    /**
     * onPostExecute already runs on the UI thread, so runOnUiThread executes the Runnable
     * immediately there.
     */
    @Override protected void onPostExecute(final String result) {
        super.onPostExecute(result);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processCallback.finish(result);
            }
        });
    }

    /**
     * process receives the entry name, the zero-based count of entries extracted so far and the
     * APK's total entry count. finish receives the result string, and both are invoked on the UI
     * thread.
     */
    public interface ApkExtractorProcessCallback {
        void process(String filename, int startAt, int total);

        void finish(String result);
    }
}
