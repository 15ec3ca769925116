/*
 * Binds ND91GameSdk to the main activity's lifecycle. Each override runs the superclass step first
 * and then the matching SDK call, and creation also initializes the SDK.
 */
package com.misarel.canon.nd91;

import com.misarel.arda.MainActivity;
import com.misarel.arda.sdk.MainActivityController;
import com.nd.complatform.ND91GameSdk;

public class ND91MainActivityController extends MainActivityController {
    private boolean isAppForeground = true;

    @Override
    public void onCreate(MainActivity activity) {
        super.onCreate(activity);
        this.init91SDK();
    }

    private void init91SDK()
    {
        ND91GameSdk.setCurrentActivity(this.activity);
        // The id and key come from ND91PlatformInfo's static fields.
        int appID = ND91PlatformInfo.getND91AppId();
        String appKEY = ND91PlatformInfo.getND91AppKey();
        ND91GameSdk.init91SDK(appID, appKEY);
    }


    @Override
    public void onDestroy() {
            super.onDestroy();
            ND91GameSdk.exit91();
    }

    @Override
    public void onStop() {
        super.onStop();
        ND91GameSdk.stop91();
    }


    @Override
    public void onConfirmExit()
    {
        // Runs exit91 with no superclass call; onDestroy also calls exit91, after super.onDestroy.
        ND91GameSdk.exit91();
    }


    @Override
    public void onResume() {
        super.onResume();
        ND91GameSdk.resume91();
    }

    @Override
    public void onPause() {
        super.onPause();
        ND91GameSdk.pause91();
    }
}
