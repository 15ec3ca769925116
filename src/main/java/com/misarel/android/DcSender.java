/*
 * Sends events to a configured HTTP endpoint as GET requests. init stores the base URL and key
 * that every later send reads, so it must run first. send encodes the event type, optional user id
 * and parameters into one URL. It queues the request on a single daemon thread, so requests go out
 * one at a time in call order, each retried on failure. The three helpers fill the same device
 * fields from MetaInfo and differ in event type and a few extra keys.
 */
package com.misarel.android;

import android.util.Log;

import com.misarel.android.utils.DaemonThreadFactory;
import com.misarel.android.utils.HttpUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DcSender {

    private static String baseUrl;
    private static String uniqKey;

    /**
     * The worker sleeps after each failed attempt, the tenth included, so one unreachable request
     * blocks later events for about 100 seconds.
     */
    private static final int retryTimes = 10;
    private static final long retryInterval = 10 * 1000;

    /**
     * Daemon threads do not keep the process alive, so queued events can be lost when it ends.
     */
    private static final ExecutorService es = Executors.newSingleThreadExecutor(new DaemonThreadFactory());

    public static void init(String url, String uniqKey) {
        DcSender.baseUrl = url;
        DcSender.uniqKey = uniqKey;
    }

    /**
     * The URL is built on the caller's thread, so field values are taken at call time; a null uid
     * leaves _user_id out.
     */
    public static void send(String acType, String uid, Map<String, String> params) {

        HttpUtil.URLBuilder ub = new HttpUtil.URLBuilder(baseUrl);
        if (uid != null) {
            ub.put("_user_id", uid);
        }
        final String url = ub.put("_uniq_key", uniqKey)
                .put("_ac_type", acType)
                .put(params)
                .toString();
        es.execute(new Runnable() {
            @Override
            public void run() {
                // Success breaks before the sleep; an interrupted sleep is ignored and the next
                // attempt follows at once.
                for (int i=0; i<retryTimes; ++i) {
                    try {
                        HttpUtil.get(url);
                        Log.v("DcSender", "Success to send to dc: " + url);
                        break;
                    } catch (Exception e) {
                        Log.e("DcSender", "Unable to send to dc: " + url, e);
                    }
                    try {
                        Thread.sleep(retryInterval);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
    }

    /**
     * Event type 11; src is added only for a non-null referer. gameversion and gameVersion are
     * separate entries, since HashMap keys are case-sensitive.
     */
    public static void sendInstallInfo(String category, String referer){


        String ac_type = "11";
        String installKey = MetaInfo.getInstallKey();


        Map<String,String> map = new HashMap();

        map.put("category", category);
        map.put("install_key", installKey);
        if(referer != null){
            map.put("src", referer);
        }
        map.put("lang", MetaInfo.getLanguage()+"_"+MetaInfo.getCountry());
        map.put("ip", MetaInfo.getIpAddress());
        map.put("mac", MetaInfo.getMacAddress());
        map.put("equipment", MetaInfo.isRoot()? "crack" : "nocrack");
        map.put("time", MetaInfo.getBeijingTimeStr());
        map.put("time_zone", String.valueOf(MetaInfo.getTimeZone()));
        map.put("location", MetaInfo.getCountry());
        map.put("gameversion", String.valueOf(MetaInfo.getApkVersionCode()));
        map.put("clienttype",MetaInfo.getDeviceModel());
        map.put("clientversion", MetaInfo.getOsVersion());
        map.put("gameVersion",MetaInfo.getApkVersion());

        send(ac_type, null, map);
    }

    /**
     * Event type 101 with a fixed noti category and noti_enter sub-category.
     */
    public static void sendNotiInfo(){


        String ac_type = "101";
        String installKey = MetaInfo.getInstallKey();


        Map<String,String> map = new HashMap();

        map.put("category", "noti");
        map.put("sub_category", "noti_enter");
        map.put("install_key", installKey);
        map.put("lang", MetaInfo.getLanguage()+"_"+MetaInfo.getCountry());
        map.put("ip", MetaInfo.getIpAddress());
        map.put("mac", MetaInfo.getMacAddress());
        map.put("equipment", MetaInfo.isRoot()? "crack" : "nocrack");
        map.put("time", MetaInfo.getBeijingTimeStr());
        map.put("time_zone", String.valueOf(MetaInfo.getTimeZone()));
        map.put("location", MetaInfo.getCountry());
        map.put("gameversion", String.valueOf(MetaInfo.getApkVersionCode()));
        map.put("clienttype",MetaInfo.getDeviceModel());
        map.put("clientversion", MetaInfo.getOsVersion());
        map.put("gameVersion",MetaInfo.getApkVersion());

        send(ac_type, null, map);
    }

    /**
     * Event type 5 reuses the notification category fields and adds step, a fixed interval of 0
     * and a viral_id made of the udid joined to the time string.
     */
    public static void sendLoadTransferInfo(String step){


        String ac_type = "5";
        String installKey = MetaInfo.getInstallKey();


        Map<String,String> map = new HashMap();

        map.put("category", "noti");
        map.put("sub_category", "noti_enter");
        map.put("install_key", installKey);
        map.put("lang", MetaInfo.getLanguage()+"_"+MetaInfo.getCountry());
        map.put("ip", MetaInfo.getIpAddress());
        map.put("mac", MetaInfo.getMacAddress());
        map.put("equipment", MetaInfo.isRoot()? "crack" : "nocrack");
        map.put("time", MetaInfo.getBeijingTimeStr());
        map.put("time_zone", String.valueOf(MetaInfo.getTimeZone()));
        map.put("location", MetaInfo.getCountry());
        map.put("gameversion", String.valueOf(MetaInfo.getApkVersionCode()));
        map.put("clienttype",MetaInfo.getDeviceModel());
        map.put("clientversion",MetaInfo.getOsVersion());
        map.put("gameVersion",MetaInfo.getApkVersion());
        map.put("step",step);
        map.put("interval","0");
        map.put("viral_id",MetaInfo.getUdid() + MetaInfo.getBeijingTimeStr());

        send(ac_type, null, map);
    }
}
