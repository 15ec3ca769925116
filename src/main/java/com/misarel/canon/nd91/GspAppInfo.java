/*
 * Returns fixed GSP credentials and the server node that ND91MainApplication reads to initialize
 * GspEnvironment.
 */
package com.misarel.canon.nd91;

public class GspAppInfo implements IGspAppInfo {
    private static final String GSP_APPID ="YOUR_GSP_APP_ID";
    private static final String GSP_SECRETKEY ="YOUR_GSP_SECRET_KEY";
    /**
     * Matched case-insensitively against CN and US, with any other value falling back to CN.
     */
    private static final String GSP_SERVERNODE ="CN";

    @Override
    public String getGspAppId() {
        return GSP_APPID;
    }

    @Override
    public String getGspServerNode() {
        return GSP_SERVERNODE;
    }

    @Override
    public String getGspSecretKey() {
        return GSP_SECRETKEY;
    }
}
