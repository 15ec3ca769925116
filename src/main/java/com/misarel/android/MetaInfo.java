/*
 * Gathers a one-time snapshot of device, package, locale, display, telephony and storage facts
 * into static fields, which the many static getters then return without recomputing. init(Context)
 * must run before those getters hold real values; until then they return null, zero, or built-in
 * defaults such as language "zh" and a time zone of 8. Inside init the order of steps matters:
 * getUUID reads deviceModel, imei and deviceSerialNumber, so it runs only after those are filled.
 * A few methods, such as getTotalMemFromFile, getDataFolderFreeStorage and getNetworkInfo, query
 * the system live instead of reading the snapshot.
 */
package com.misarel.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.http.conn.util.InetAddressUtils;

@SuppressLint("DefaultLocale")
public class MetaInfo {
    private static final String TAG = MetaInfo.class.getName();

    /**
     * Both start empty and stay empty if reading the files directory throws a NullPointerException
     * in init.
     */
    private static String filesDir = "";
    private static String crashLogDir = "";
    /**
     * These three defaults are overwritten by init with the running package's real name, version
     * name and version code.
     */
    private static String packageName = "com.misarel.hellolua";
    private static String apkVersion = "1.5";
    private static int apkVersionCode = 10506;
    private static String deviceModel;
    private static String osVersion;
    private static int sdk;
    private static String machineType;
    private static String deviceName;
    private static String serialNumber;
    private static String ipAddress;
    private static String phoneNum;
    private static String imei;
    private static String simCountry;
    private static String netOperatorName;
    private static String netOperatorNum;
    private static String iccid;
    private static String imsi;
    private static String sdCardRoot;
    private static String assetsStorageRoot;
    private static float densityIndependentPixel;
    private static int dotsPerInch;
    private static int totalMemory; /* In MB */

    /**
     * Returned by getMacAddress when the Wi-Fi state permission is missing or no address is
     * reported, so callers get twelve characters rather than null in those cases.
     */
    static final String defaultMacAddress = "000000000000";
    private static String macAddress;

    private static int resolutionWidth;
    private static int resolutionHeight;
    private static String resolution;

    private static String deviceSerialNumber;
    private static String udid;
    private static String cpuAbi; // "armeabi","arm9" etc
    private static String uuid; // UUID from device
    private static int simNetworkType; // TelephonyManager network type
    private static int simPhoneType; // 2: CDMA, 1: GSM, 3: SIP
    private static String sessionUuid;
    private static String installKey;
    private static boolean androidEmulator = false;
    private static boolean jailbreak = false;
    private static boolean newInstalled;
    /**
     * Set by init from a READ_PHONE_STATE permission check; every telephony helper returns its
     * empty string or zero while this is false, so it must be set before those helpers run.
     */
    private static boolean phoneStatePermitted;

    /**
     * Defaults that hold until init or initLanguageFirst replaces them with the system locale and
     * a whole-hour offset.
     */
    private static String language = "zh";
    private static String country = "CN";
    private static int timeZone = 8;

    /**
     * Saved by init and read only by the no-argument getNetworkInfo, which therefore needs init to
     * have run first.
     */
    private static Context context;

    public static String getSdCardRoot() {
        return sdCardRoot;
    }

    public static String getAssetsStorageRoot() {
        return assetsStorageRoot;
    }

    public static String getIpAddress() {
        return ipAddress;
    }

    public static String getPhoneNum() {
        return phoneNum;
    }

    public static String getImei() {
        return imei;
    }

    public static String getSimCountry() {
        return simCountry;
    }

    public static String getNetOperatorName() {
        return netOperatorName;
    }

    public static String getNetOperatorNum() {
        return netOperatorNum;
    }

    public static String getIccid() {
        return iccid;
    }

    public static String getImsi() {
        return imsi;
    }

    public static String getFilesDir() {
        return filesDir;
    }

    public static String getCrashLogDir() {
        return crashLogDir;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static String getApkVersion() {
        return apkVersion;
    }

    public static int getApkVersionCode() {
        return apkVersionCode;
    }

    public static String getMacAddress() {
        return macAddress;
    }

    public static String getLanguage() {
        return language;
    }

    public static String getCountry() {
        return country;
    }

    public static int getTimeZone() {
        return timeZone;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    public static String getDeviceName() {
        return deviceName;
    }

    public static String getMachineType() {
        return machineType;
    }

    public static boolean isJailbreak() {
        return jailbreak;
    }

    public static String getDeviceModel() {
        return deviceModel;
    }

    /**
     * Queries connectivity live through the Context saved by init rather than returning a snapshot
     * value.
     */
    public static int getNetworkInfo() {
        return getNetworkInfo(context);
    }

    public static float getDensityIndependentPixel() {
        return densityIndependentPixel;
    }

    public static int getDotsPerInch() {
        return dotsPerInch;
    }


    public static int getTotalMemory() {
        return totalMemory;
    }

    /*
    * Get total memory on the device
    *
    * @return total memory in MB. return 0 if failed. */
    public static int getTotalMemFromFile() {
        // Any exception, such as a missing file or a line with no lowercase k, is logged and
        // leaves the result at 0.
        int val = 0;
        try {
            String fileName = "/proc/meminfo";
            String line = null;
            BufferedReader reader = new BufferedReader(
                    new FileReader(fileName),
                    40);
            line = reader.readLine();
            reader.close();
            if (line != null && line.trim().length() != 0) {
                // Takes the text between the colon and the first lowercase k as kilobytes; for
                // "MemTotal: 2048000 kB" the text "2048000" gives 2048000 / 1024 = 2000 MB, with
                // integer division dropping any remainder.
                int beginIndex = line.indexOf(':');
                int endIndex = line.indexOf('k');
                String memRead = line.substring(beginIndex + 1, endIndex).trim();
                val = (int) (Long.parseLong(memRead) / 1024);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unable to get memory info", ex);
        }
        return val;
    }



    /**
     * Each telephony helper below follows this pattern: an empty string or zero when
     * READ_PHONE_STATE was not granted at init, otherwise whatever TelephonyManager reports, here
     * from getLine1Number.
     */
    public static String getPhoneNum(Context context) {
        String phoneNum = "";
        if (phoneStatePermitted) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNum = tm.getLine1Number();
        }
        return phoneNum;
    }

    public static String getResolution() {
        return resolution;
    }

    public static String getImei(Context context) {
        String imei = "";
        if (phoneStatePermitted) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        }
        return imei;
    }

    public static String getSimCountry(Context context) {
        String simCountry = "";
        if (phoneStatePermitted) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            simCountry = tm.getNetworkCountryIso();
        }
        return simCountry;
    }

    public static String getNetOperatorName(Context context) {
        String netOperatorName = "";
        if (phoneStatePermitted) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            netOperatorName = tm.getNetworkOperatorName();
        }
        return netOperatorName;
    }

    public static String getNetOperatorNum(Context context) {
        String netOperatorNum = "";
        if (phoneStatePermitted) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            netOperatorNum = tm.getNetworkOperator();
        }
        return netOperatorNum;
    }

    public static String getIccid(Context context) {
        String iccid = "";
        if (phoneStatePermitted) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            iccid = tm.getSimSerialNumber();
        }
        return iccid;
    }

    public static String getImsi(Context context) {
        String imsi = "";
        if (phoneStatePermitted) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imsi = tm.getSubscriberId();
        }
        return imsi;
    }

    public static int getResolutionHeight() {
        return resolutionHeight;
    }

    public static int getResolutionWidth() {
        return resolutionWidth;
    }

    public static String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public static String getUdid() {
        return udid;
    }

    public static int getSdk() {
        return sdk;
    }

    public static int getSimNetworkType() {
        return simNetworkType;
    }

    public static int getSimPhoneType() {
        return simPhoneType;
    }

    public static String getCpuAbi() { return cpuAbi; }

    public static String getSerialNumber() {
        return serialNumber;
    }

    public static boolean isCpuArmv7a() {
        // Exact match only: "arm64-v8a", "armeabi", or a null value before init all yield false.
        return cpuAbi == null ? false : cpuAbi.equals("armeabi-v7a");
    }

    public static String getSessionUuid() {
        return sessionUuid;
    }

    public static String getInstallKey() {
        return installKey;
    }

    public static boolean isNewInstalled() {
        return newInstalled;
    }

    /**
     * Fills the locale fields the same way init does, for callers that need them before the full
     * init. The raw offset is integer-divided by one hour, so a +5:30 zone (19,800,000 ms) becomes
     * 5, and daylight saving is not included because getRawOffset excludes it.
     */
    public static void initLanguageFirst() {
        language = Locale.getDefault().getLanguage();
        country = Locale.getDefault().getCountry();
        timeZone = TimeZone.getDefault().getRawOffset() / 3600000;
    }

    public static long getDataFolderFreeStorage() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Both factors are widened to long before multiplying; 1,000,000 free blocks of 4096 bytes
        // is 4,096,000,000, which would not fit in an int.
        return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    }

    public static long getApkSize(Context context) {
        String apkPath = context.getApplicationInfo().sourceDir;
        File apkFile = new File(apkPath);
        // Size in bytes of the installed APK file named by sourceDir, as reported by File.length.
        return apkFile.length();
    }

    public static void init(Context context) {
        MetaInfo.context = context;

        PackageManager pm = context.getPackageManager();
        // Checked first because the telephony helpers called later in init all read
        // phoneStatePermitted.
        phoneStatePermitted = pm.checkPermission("android.permission.READ_PHONE_STATE",
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED;

        packageName = context.getPackageName();
        apkVersion = getApkVersionName(context);
        apkVersionCode = getApkVersionCode(context);
        macAddress = getMacAddress(context);

        language = Locale.getDefault().getLanguage();
        country = Locale.getDefault().getCountry();
        timeZone = TimeZone.getDefault().getRawOffset() / 3600000;
        totalMemory = getTotalMemFromFile();

        try {
            filesDir = context.getFilesDir().getAbsolutePath();
            // The error log folder is named relative to the files directory, so it sits as
            // "errorlogs" beside it under the same parent.
            crashLogDir = filesDir + "/../errorlogs";
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        jailbreak = isRoot();

        deviceModel = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;

        sdk = Build.VERSION.SDK_INT;

        machineType = Build.MODEL;
        deviceName = Build.DEVICE;
        serialNumber = Build.SERIAL;

        ipAddress = getLocalIpAddress();

        phoneNum = getPhoneNum(context);
        imei = getImei(context);
        simCountry = getSimCountry(context);
        netOperatorName = getNetOperatorName(context);
        netOperatorNum = getNetOperatorNum(context);
        iccid = getIccid(context);
        imsi = getImsi(context);

        // Chooses where assets live: an existing Caches/static_config.md5 marker under
        // /data/data/<package> wins, then the same marker under mounted external storage; with no
        // marker, internal storage is used when its free space exceeds 1.5 times the APK size,
        // otherwise external. For a 40 MB APK that threshold is 60 MB. sdCardRoot is assigned only
        // when the internal marker is absent, and without mounted external storage the internal
        // path is used.
        File assetsRootFile = new File("/data/data/" + MetaInfo.packageName + "/Caches/static_config.md5");

        if (assetsRootFile.exists()) {
            assetsStorageRoot = "/data/data/" + MetaInfo.packageName;
        } else {
            sdCardRoot = MetaInfo.getExternalStorageDirectory();
            if (sdCardRoot != null) {
                assetsRootFile = new File(sdCardRoot + "/" + MetaInfo.packageName + "/Caches/static_config.md5");
                if (assetsRootFile.exists()) {
                    assetsStorageRoot = sdCardRoot + "/" + MetaInfo.packageName;
                } else {
                    long availableSize = MetaInfo.getDataFolderFreeStorage();
                    long apkSize = (long)(MetaInfo.getApkSize(context) * 1.5);
                    if (availableSize > apkSize) {
                        assetsStorageRoot = "/data/data/" + MetaInfo.packageName;
                    } else {
                        assetsStorageRoot = sdCardRoot + "/" + MetaInfo.packageName;
                    }
                }
            } else {
                assetsStorageRoot = "/data/data/" + MetaInfo.packageName;
            }
        }

        densityIndependentPixel = getDensityIndependentPixel(context);
        dotsPerInch = getDotsPerInch(context);
        deviceSerialNumber = getDeviceSerialNumber(context);
        udid = getAndroidId(context);
        simNetworkType = getSimNetworkType(context);
        simPhoneType = getSimPhoneType(context);

        cpuAbi = Build.CPU_ABI;

        // Must follow the assignments of deviceModel, imei and deviceSerialNumber above, because
        // getUUID reads those fields rather than its Context.
        uuid = getUUID(context);

        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        resolutionHeight = metric.heightPixels;
        resolutionWidth = metric.widthPixels;
        // Width is always stored as the longer side, so a portrait 1080 by 1920 screen is recorded
        // as resolution "1920x1080".
        if (resolutionHeight > resolutionWidth) {
            int tmp = resolutionWidth;
            resolutionWidth = resolutionHeight;
            resolutionHeight = tmp;
        }
        resolution = resolutionWidth + "x" + resolutionHeight;

        // A fresh random value on each init call, unlike installKey which persists between runs.
        sessionUuid = UUID.randomUUID().toString();


        // The install key is kept in a private preferences file named after the package; the first
        // init generates it, saves it with a synchronous commit and marks newInstalled true, while
        // later runs read it back and set newInstalled false.
        SharedPreferences sp = context.getSharedPreferences(MetaInfo.getPackageName() + ".InstallInfo", Context.MODE_PRIVATE);
        installKey = sp.getString("InstallKey", null);
        if (installKey == null) {
            installKey = UUID.randomUUID().toString();
            sp.edit().putString("InstallKey", installKey).commit();
            newInstalled = true;
        } else {
            newInstalled = false;
        }
        // Runs last and binds a local port, as described in checkAndroidEmulator.
        androidEmulator = checkAndroidEmulator();
    }

    public static boolean isRoot() {
        boolean bRootFlag = false;
        boolean hasSuFile = false;
        // The pattern supplies the leading slash, so the directory is stored without one and
        // "system/bin" becomes "ls -l /system/bin/su".
        String suPath = "", cmd = "ls -l /%s/su";
        // Checks three su locations in a fixed order and stops at the first one present; only that
        // file is listed.
        File suFile = new File("/system/bin/su");
        if (suFile.exists()) {
            hasSuFile = true;
            suPath = "system/bin";
        } else {
            suFile = new File("/system/xbin/su");
            if (suFile.exists()) {
                hasSuFile = true;
                suPath = "system/xbin";
            } else {
                suFile = new File("/data/bin/su");
                if (suFile.exists()) {
                    hasSuFile = true;
                    suPath = "data/bin";
                }
            }
        }
        // When no su file exists, no command runs and the result is false.
        if (hasSuFile) {
            cmd = String.format(cmd, suPath);
            Runtime runtime = Runtime.getRuntime();
            BufferedReader br = null;
            InputStream is = null;
            // Any exception while running or reading the command is swallowed, and the flag is
            // returned as it stood at that point.
            try {
                String ret;
                Process proc = runtime.exec(cmd);
                is = proc.getInputStream();
                br = new BufferedReader(new InputStreamReader(is));

                // an "s" in the permission bits marks a setuid su binary
                while ((ret = br.readLine()) != null) {
                    // Only the first four characters, the file type plus owner permission bits,
                    // are inspected; "-rwsr-xr-x" gives "-rws" and sets the flag.
                    if (ret.length() > 4 && ret.substring(0, 4).contains("s")) bRootFlag = true;
                }
                return bRootFlag;
            } catch (Exception e) {
            } finally {
                try {
                    if (is != null) is.close();
                    if (br != null) br.close();
                } catch (Exception e) {
                }
            }
        }

        return bRootFlag;
    }

    public static String getMacAddress(Context context) {
        String macAddress = defaultMacAddress;
        PackageManager pm = context.getPackageManager();
        if (pm.checkPermission("android.permission.ACCESS_WIFI_STATE",
                context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            WifiManager wifi =
                    (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            if (null != info && info.getMacAddress() != null) {
                // Colons are removed and letters uppercased, so "aa:bb:cc:dd:ee:ff" becomes
                // "AABBCCDDEEFF".
                macAddress = info.getMacAddress().replaceAll(":", "")
                        .toUpperCase(Locale.getDefault());
            }
        }
        return macAddress;
    }

    public static int getApkVersionCode(Context context) {
        // Returns 0 if the package lookup throws; getApkVersionName returns null in the same case.
        int versionCode = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }

    public static String getApkVersionName(Context context) {
        String versionName = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    public static int getNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // The result is a ConnectivityManager network type constant; -1 means there is no
            // active network or it is not connected.
            return networkInfo.getType();
        }
        return -1;
    }

    public static String getLocalIpAddress() {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order, skipping
            // IPv6 addresses; no match or an IOException yields null.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (IOException e) {
        }
        return null;
    }

    public static String getUUID(Context context) {
        String s = deviceSerialNumber;
        // An absent, empty, "0" or "unknown" serial counts as no serial; otherwise it gets the
        // model as a prefix, for example "Pixel.ABC123".
        if (null == s || "".equals(s) || "0".equals(s) || "unknown".equals(s.toLowerCase(Locale.getDefault()))) {
            s = "";
        } else if (null != deviceModel) {
            s = deviceModel + "." + s;
        }

        String m = imei;
        if (null == m || "".equals(m) || "0".equals(m) || "000000000000000".equals(m) || "unknown".equals(m.toLowerCase(Locale.getDefault()))) {
            m = "";
        } else {
            // The IMEI gets the model prefix only when the serial was unusable, so the model
            // appears at most once; with model "Pixel", serial "ABC123" and IMEI "12345", src
            // becomes "Pixel.ABC12312345".
            if ("".equals(s) && null != deviceModel) {
                m = deviceModel + "." + m;
            }
        }

        String src = s + m;
        // With neither identifier usable, or if hashing fails below, the fixed zero UUID string is
        // returned.
        if ("".equals(src)) {
            return "00000000-0000-0000-0000-000000000000";
        }

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(src.getBytes("UTF-8"));
            // src is MD5-hashed, nameUUIDFromBytes hashes those 16 bytes again into a version 3
            // UUID, and the text is uppercased, so the same inputs always give the same
            // identifier.
            return UUID.nameUUIDFromBytes(md5.digest()).toString().toUpperCase();
        } catch (Exception ignored) {
        }
        return "00000000-0000-0000-0000-000000000000";
    }

    public static String getUuid() {
        return uuid;
    }

    public static String getExternalStorageDirectory() {
        // return the external storage path when external storage is mounted.
        // return null otherwise.
        String path = null;

        String state = Environment.getExternalStorageState();

        // Only the exact MEDIA_MOUNTED state counts; a read-only mount or any other state gives
        // null.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File external = Environment.getExternalStorageDirectory();
            path = external.getAbsolutePath();
        }


        return path;
    }

    public static float getDensityIndependentPixel(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    public static int getDotsPerInch(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.densityDpi;
    }

    public static String getDeviceSerialNumber(Context context) {
        String deviceSerialNumber = "";
        try {
            // Reads the ro.serialno system property by reflection on android.os.SystemProperties;
            // any failure leaves the empty string.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            deviceSerialNumber = (String) (get.invoke(c, "ro.serialno"));
        } catch (Exception e) {
        }
        return deviceSerialNumber;
    }

    public static String getAndroidId(Context context) {
        return Settings.System.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static int getSimNetworkType(Context context) {
        int simNetworkType = 0;
        if (phoneStatePermitted) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            simNetworkType = tm.getNetworkType();
        }
        return simNetworkType;
    }

    public static int getSimPhoneType(Context context) {
        int simPhoneType = 0;
        if (phoneStatePermitted) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            simPhoneType = tm.getPhoneType();
        }
        return simPhoneType;
    }

    public static String getBeijingTimeStr() {
        Calendar c = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("GMT+8");
        c.setTimeZone(tz);
        // Formats the current instant as fourteen digits, year through second, in the fixed GMT+8
        // zone whatever the device setting; MONTH is zero-based, hence the +1, so March prints as
        // 03.
        return String.format("%04d%02d%02d%02d%02d%02d",
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND));
    }

    public static boolean isAndroidEmulator() {
        return androidEmulator;
    }

    public static boolean checkAndroidEmulator() {
        // Starts as true and becomes false only if a server socket can bind port 5555 on the
        // wildcard address and then close; any exception, such as the port already being in use,
        // leaves it true.
        boolean isEmulator = true;
        int tryPort = 5555;
        ServerSocket s = null;
        try {
            s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(tryPort));
            s.close();
            isEmulator = false;
        } catch (Exception e) {
            IOUtils.closeQuietly(s);
        }
        return isEmulator;
    }
}
