/*
 * Builds key/value event maps from device and app details read through MetaInfo and hands each to
 * DcSender.send with an event type code. Two static fields, platform and store, are shared across
 * calls. setCommParams adds them to every map it fills, and sendInstallInfo can overwrite
 * platform, so later events carry the value it recorded. init forwards the server URL and product
 * id to DcSender, and ND91MainApplication calls it before its first send. Each map is a HashMap,
 * so a later put of the same key replaces an earlier one.
 */
package com.misarel.arda.dc;

import com.misarel.android.DcSender;
import com.misarel.android.MetaInfo;

import java.util.HashMap;
import java.util.Map;

public class CanonDcSender {

    /**
     * Set by setPlatform or by sendInstallInfo; while it is null, setCommParams and
     * sendLoadTransferInfo leave the platform key out.
     */
    private static String platform;
    /**
     * setCommParams adds this as the store key only when it is non-null.
     */
    private static String store;

    public static void setPlatform(String platform) {
        CanonDcSender.platform = platform;
    }

    public static void setStore(String store) {
        CanonDcSender.store = store;
    }

    public static void init(String dcServerUrl, String productId) {
        DcSender.init(dcServerUrl, productId);
    }

    /**
     * Here the platform parameter shadows the static field, so the static one is reached only as
     * CanonDcSender.platform.
     */
    public static void sendInstallInfo(String eventCategory, String src, String platform) {
        String type = "11";
        String install_key = MetaInfo.getInstallKey();
        Map<String, String> args = new HashMap<String, String>();
        args.put("category", eventCategory);
        args.put("install_key", install_key);
        args.put("_user_id", "12345");
        args.put("android_id", MetaInfo.getUdid());
        args.put("serial_number", MetaInfo.getSerialNumber());
        if (MetaInfo.isAndroidEmulator()) {
            args.put("simulator", "1");
        } else {
            args.put("simulator", "0");
        }
        if (src != null) {
            args.put("src", src);
        }
        // setCommParams runs before the platform override, so a non-null argument replaces the
        // platform and store values it copied from the static fields.
        setCommParams(args);
        if (platform != null) {
            args.put("platform", platform);
            args.put("store", platform);
            // Recording the argument makes later sendNotiInfo and sendLoadTransferInfo events
            // carry the same platform.
            CanonDcSender.setPlatform(platform);
        }
        // Width then height, joined by an asterisk: 1080 and 1920 give 1080*1920.
        String screenResolution = MetaInfo.getResolutionWidth() + "*" + MetaInfo.getResolutionHeight();
        args.put("clientpixel", screenResolution);
        DcSender.send(type, null, args);
    }

    /**
     * This skips setCommParams, so the event has no lang, time, version or store keys, and udid
     * and android_id both hold getUdid.
     */
    public static void sendOfficialChannelInfo(String platform, String channel_id) {
        String type = "7";
        String install_key = MetaInfo.getInstallKey();
        Map<String, String> args = new HashMap<String, String>();
        args.put("udid", MetaInfo.getUdid());
        args.put("_user_id", "12345");
        args.put("install_key", install_key);
        args.put("channel_id", channel_id);
        args.put("mac", MetaInfo.getMacAddress());
        args.put("serial_number", MetaInfo.getSerialNumber());
        args.put("android_id", MetaInfo.getUdid());
        args.put("platform", platform);
        DcSender.send(type, null, args);
    }

    public static void sendNotiInfo() {
        String type = "101";
        String install_key = MetaInfo.getInstallKey();
        Map<String, String> args = new HashMap<String, String>();
        args.put("category", "noti");
        args.put("sub_category", "noti_enter");
        args.put("install_key", install_key);
        setCommParams(args);
        DcSender.send(type, null, args);
    }

    public static void sendLoadTransferInfo(
            String mark
    ) {
        String type = "5";
        String install_key = MetaInfo.getInstallKey();
        Map<String, String> args = new HashMap<String, String>();
        args.put("install_key", install_key);
        setCommParams(args);
        String clientpixel = MetaInfo.getResolutionWidth() + "*" + MetaInfo.getResolutionHeight();
        if (CanonDcSender.platform != null) {
            args.put("platform", CanonDcSender.platform);
        }
        args.put("step", mark);
        args.put("android_id", MetaInfo.getUdid());
        args.put("interval", "0");
        // The udid with the time string appended directly, with no separator.
        args.put("viral_id", MetaInfo.getUdid() + MetaInfo.getBeijingTimeStr());
        args.put("clientpixel", clientpixel);
        DcSender.send(type, null, args);
    }

    private static void setCommParams(
            Map<String, String> args
    ) {
        args.put("lang", MetaInfo.getLanguage() + "_" + MetaInfo.getCountry());
        args.put("ip", MetaInfo.getIpAddress());
        args.put("mac", MetaInfo.getMacAddress());
        // The value is crack when MetaInfo.isRoot reports true, and nocrack otherwise.
        args.put("equipment", MetaInfo.isRoot() ? "crack" : "nocrack");
        args.put("time", MetaInfo.getBeijingTimeStr());
        args.put("time_zone", String.valueOf(MetaInfo.getTimeZone()));
        args.put("location", MetaInfo.getCountry());
        args.put("gameversion", MetaInfo.getApkVersion());
        args.put("clienttype", MetaInfo.getDeviceModel());
        args.put("clientversion", MetaInfo.getOsVersion());
        args.put("udid", MetaInfo.getUdid());
        if (CanonDcSender.platform != null) {
            args.put("platform", CanonDcSender.platform);
        }
        if (CanonDcSender.store != null) {
            args.put("store", CanonDcSender.store);
        }
    }


}
