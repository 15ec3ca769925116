/*
 * Reads startup settings from the StartupConfig.plist asset into static fields and exposes each
 * through a static getter. init must run first; ND91MainApplication calls it before reading the DC
 * URL and key. Until init sets a field, its getter returns the Java default, false or null.
 * Calling init again re-reads the file and overwrites the fields.
 */
package com.misarel.canon.nd91;

import android.content.Context;
import android.util.Log;

import com.misarel.android.PlistDictionary;

public class StartupConfig {


    /**
     * Each field takes the plist value under the key of the same name.
     */
    private static boolean LocalDevelopMode;
    private static boolean DisplayFps;
    private static String ResolutionPolicy;
    private static boolean ExternalLibLoaderEnabled;
    private static boolean LogServiceEnabled;
    private static String LogUploadUrl;
    private static boolean CIServiceEnabled;
    private static String CIServiceUrl;
    private static String DcUrl;
    private static String DcUniqueKey;
    private static String StaticSettingsUrl;
    private static boolean LuaDebugEnable;
    private static String LuaDebugIdeIp;
    private static boolean PlatFormDebugMode;
    private static String gameDomain;
    private static String releaseVersion;

    /**
     * Init startup config from StartupConfig.plist.
     */
    public static void init(Context context) {
        String TAG = "StartupConfig";
        try {
            // If the asset can't be opened, no field changes. Keys are then read in order with no
            // per-key handling, so if one read throws, the fields before it keep their new values
            // and the rest keep their previous ones.
            PlistDictionary dict = PlistDictionary.mapFromAssetsFile(context, "StartupConfig.plist");
            LocalDevelopMode = dict.getBool("LocalDevelopMode");
            DisplayFps = dict.getBool("DisplayFps");
            ResolutionPolicy = dict.getString("ResolutionPolicy");
            ExternalLibLoaderEnabled = dict.getBool("ExternalLibLoaderEnabled");
            LogServiceEnabled = dict.getBool("LogServiceEnabled");
            LogUploadUrl = dict.getString("LogUploadUrl");
            CIServiceEnabled = dict.getBool("CIServiceEnabled");
            CIServiceUrl = dict.getString("CIServiceUrl");
            DcUrl = dict.getString("DcUrl");
            DcUniqueKey = dict.getString("DcUniqueKey");
            StaticSettingsUrl = dict.getString("StaticSettingsUrl");
            LuaDebugEnable = dict.getBool("LuaDebugEnable");
            LuaDebugIdeIp = dict.getString("LuaDebugIdeIp");
            PlatFormDebugMode = dict.getBool("PlatFormDebugMode");
            gameDomain = dict.getString("gameDomain");
            releaseVersion = dict.getString("releaseVersion");
        } catch (Exception ex) {
            // The failure is only logged, so callers learn of it only through default or stale
            // getter values.
            Log.e(TAG, "Unable to parse StartupConfig.plist", ex);
        }
    }

    /**
     * Getters load nothing themselves; each returns the current static value.
     */
    public static boolean isLocalDevelopMode() {
        return LocalDevelopMode;
    }

    public static boolean isDisplayFps() {
        return DisplayFps;
    }

    public static String getResolutionPolicy() {
        return ResolutionPolicy;
    }

    public static boolean isExternalLibLoaderEnabled() {
        return ExternalLibLoaderEnabled;
    }

    public static boolean isLogServiceEnabled() {
        return LogServiceEnabled;
    }

    public static String getLogUploadUrl() {
        return LogUploadUrl;
    }

    public static boolean isCIServiceEnabled() {
        return CIServiceEnabled;
    }

    public static String getCIServiceUrl() {
        return CIServiceUrl;
    }

    /**
     * ND91MainApplication passes this to CanonDcSender.init as the server URL, with getDcUniqueKey
     * as the product id.
     */
    public static String getDcUrl() {
        return DcUrl;
    }

    public static String getDcUniqueKey() {
        return DcUniqueKey;
    }

    public static String getStaticSettingsUrl() {
        return StaticSettingsUrl;
    }

    public static boolean isLuaDebugEnable() {
        return LuaDebugEnable;
    }

    public static String getLuaDebugIdeIp() {
        return LuaDebugIdeIp;
    }

    public static boolean isPlatFormDebugMode() {
        return PlatFormDebugMode;
    }

    public static String getGameDomain() {
        return gameDomain;
    }

    public static String getReleaseVersion() {
        return releaseVersion;
    }
}
