/*
 * Holds the ND91 app id and key that ND91MainActivityController passes to init91SDK.
 */
package com.misarel.canon.nd91;

public class ND91PlatformInfo {
    private static int appID = 0;
    private static String appKEY = "YOUR_ND91_APP_KEY";
    static  int getND91AppId()
    {
        return appID;
    }

    static String getND91AppKey()
    {
        return appKEY;
    }
}
