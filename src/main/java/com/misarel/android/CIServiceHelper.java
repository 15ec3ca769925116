package com.misarel.android;

import android.content.Context;

import com.misarel.android.utils.HttpUtil;

/**
 * Registers this device with the CI server: one GET carrying the app's package, version and the
 * device's ids.
 */
public class CIServiceHelper {
    private static final String TAG = CIServiceHelper.class.getName();

    private final String registerUrl;

    private CIServiceHelper(String registerUrl) {
        this.registerUrl = registerUrl;
    }

    /**
     * MetaInfo.init must have run, for the udid and the install key.
     */
    public static CIServiceHelper init(Context context, String url) {
        String registerUrl = new HttpUtil.URLBuilder(url)
                .put("package", context.getPackageName())
                .put("version_name", MetaInfo.getApkVersionName(context))
                .put("version_code", String.valueOf(MetaInfo.getApkVersionCode(context)))
                .put("udid", MetaInfo.getUdid())
                .put("install_key", MetaInfo.getInstallKey())
                .toString();
        return new CIServiceHelper(registerUrl);
    }

    /**
     * Sends the registration in the background; a failure is only logged.
     */
    public void startService() {
        HttpUtil.asyncGet(registerUrl, TAG);
    }
}
