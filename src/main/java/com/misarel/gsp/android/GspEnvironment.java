package com.misarel.gsp.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.exception.GspException;

/**
 * Entry point of the GSP SDK. init records the app id and takes the payment host of the chosen
 * server node from the manifest's meta-data (GSP_PAYMENT_HOST_CN, GSP_PAYMENT_HOST_US).
 */
public class GspEnvironment {
    private static final String TAG = GspEnvironment.class.getName();
    private static final String PAYMENT_HOST_KEY = "GSP_PAYMENT_HOST_";
    private static final GspEnvironment instance = new GspEnvironment();

    public static enum ServerNode {
        CN, US
    }

    public static enum GspModuleId {
        PAYMENT, NOTIFICATION, DC, CUSTOMERSUPPORT
    }

    public static GspEnvironment getInstance() {
        return instance;
    }

    /**
     * Throws when the app id or secret key is empty. Each module is then reported to the callback:
     * PAYMENT fails with UNKNOWN when the node has no payment host, and so does the whole.
     */
    public void init(Context context, String appId, String secretKey, ServerNode serverNode,
                     CallbackModuleInit callback) throws GspException {
        if (appId == null || appId.length() == 0) {
            throw new GspException("GSP app id is empty");
        }
        if (secretKey == null || secretKey.length() == 0) {
            throw new GspException("GSP secret key is empty");
        }
        GspMetaHive hive = GspMetaHive.getInstance();
        hive.setGspAppId(appId);
        String host = readMetaData(context, PAYMENT_HOST_KEY + serverNode.name());
        hive.setPaymentHost(host);
        Log.i(TAG, "GSP init, app id " + appId + ", node " + serverNode + ", payment host " + host);

        GspErrorCode payment = host == null ? GspErrorCode.UNKNOWN : GspErrorCode.SUCCESS;
        String message = host == null ? "No payment host for server node " + serverNode : "";
        for (GspModuleId module : GspModuleId.values()) {
            if (module == GspModuleId.PAYMENT) {
                callback.onMoudleComplete(module, payment, message);
            } else {
                callback.onMoudleComplete(module, GspErrorCode.SUCCESS, "");
            }
        }
        callback.onAllMoudleComplete(payment, message);
    }

    private static String readMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to read meta-data " + key, e);
            return null;
        }
    }
}
