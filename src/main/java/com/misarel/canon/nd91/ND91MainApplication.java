/*
 * Runs the process-wide startup. It derives a channel name from the package and brings up the
 * crash handler, MetaInfo, StartupConfig and the DC sender in that order. On a fresh install it
 * reports the first open, then it initializes GSP before the base class's onCreate.
 * StartupConfig.init must fill the DC URL and key before CanonDcSender.init reads them. MetaInfo
 * must also be ready before isNewInstalled and the event sends that query it.
 */
package com.misarel.canon.nd91;

import android.content.Context;
import android.util.Log;

import com.baidu.gamesdk.BDGameApplication;
import com.misarel.android.ApplicationHelper;
import com.misarel.android.MetaInfo;
import com.misarel.arda.dc.CanonDcSender;
import com.misarel.gsp.android.CallbackModuleInit;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.exception.GspException;

public class ND91MainApplication extends BDGameApplication {

    static final String LOG_TAG = ND91MainApplication.class.getName();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        // The last dot-separated segment of the package name names the channel, e.g.
        // "com.misarel.canon.nd91" gives "nd91". A name with no dot, or one ending in a dot,
        // is used whole.
        String packageString = getApplicationContext().getPackageName();
        String lastPartStr = packageString;
        int i = lastPartStr.lastIndexOf('.');
        if(i > -1 && i < lastPartStr.length() -1) {
            lastPartStr = lastPartStr.substring(i+1);
        }
        // Starts as the raw segment, so a name the mapping below doesn't list, such as he, is
        // reported unchanged.
        String platformParaStr = lastPartStr;
        ApplicationHelper.initJavaCrashHandler(this);
        MetaInfo.init(this);
        Log.i(LOG_TAG,"MetaInfo init...");
        StartupConfig.init(this);
        Log.i(LOG_TAG,"StartupConfig init...");
        // If the plist failed to load, StartupConfig's getters return null, and these nulls are
        // what DcSender receives.
        CanonDcSender.init(StartupConfig.getDcUrl(),StartupConfig.getDcUniqueKey());
        Log.i(LOG_TAG,"DcSender init...");
        // Install events go out only when MetaInfo reports a new install.
        if(MetaInfo.isNewInstalled())
        {
            if(lastPartStr.equals("nd91")){
                platformParaStr = "91";
            }else if(lastPartStr.equals("qihoo360")){
                platformParaStr = "360";
            }else if(lastPartStr.equals("am")){
                platformParaStr = "jinli";
            }else if(lastPartStr.equals("muwan")){
                platformParaStr = "muzhiwan";
            }else if(lastPartStr.equals("baiduDK")){
                platformParaStr = "duoku";
            }else if(lastPartStr.equals("wdj")){
                platformParaStr = "wandoujia";
            }else if(lastPartStr.equals("gamecenter")){
                platformParaStr = "oppo";
            }
            // A null src leaves the src key out. The non-null platform fills both platform and
            // store and is recorded for later events.
            CanonDcSender.sendInstallInfo("first_open",null,platformParaStr);
            if(lastPartStr.equals("he")){
                // The he channel also gets this second event, with its platform left as he.
                CanonDcSender.sendOfficialChannelInfo("he","he201403271557396214");
            }
        }
        // GSP is set up before super.onCreate hands over to the BDGameApplication base.
        this.initGSPSDK();
        super.onCreate();
    }

    /**
     * Created on first request and then shared for the life of the process.
     */
    private static IGspAppInfo gspAppInfo = null;

    private IGspAppInfo getGspAppInfo() {
        if (ND91MainApplication.gspAppInfo == null) {
            ND91MainApplication.gspAppInfo = new GspAppInfo();
        }
        return ND91MainApplication.gspAppInfo;
    }

    private void initGSPSDK() {
        IGspAppInfo gspAppInfo = this.getGspAppInfo();
        GspEnvironment.ServerNode serverNode;
        String gspServerNode = gspAppInfo.getGspServerNode();
        // Case is ignored, so cn or us also match; any other text, null included, selects CN.
        if ("CN".equalsIgnoreCase(gspServerNode)) {
            serverNode = GspEnvironment.ServerNode.CN;
        }
        else if("US".equalsIgnoreCase(gspServerNode))
        {
            serverNode = GspEnvironment.ServerNode.US;
        }
        else
        {
            serverNode = GspEnvironment.ServerNode.CN;
        }
        String gspAppId = gspAppInfo.getGspAppId();
        String gspSecretKey = gspAppInfo.getGspSecretKey();
        // Any failure, whether a GspException or another Throwable, is printed and swallowed, so
        // onCreate still reaches super.onCreate.
        try {
            GspEnvironment.getInstance().init(this, gspAppId, gspSecretKey, serverNode,
                    new CallbackModuleInit() {
                        @Override
                        public void onAllMoudleComplete(GspErrorCode code, String message) {
                            if (GspErrorCode.SUCCESS == code) {
                                //GSP初始化成功
                            }
                        }

                        @Override
                        public void onMoudleComplete(GspEnvironment.GspModuleId module, GspErrorCode code,
                                                     String message) {
                            // Each case ends at the break after its block, so no case falls
                            // through.
                            switch (module) {
                                case PAYMENT: {
                                    if (GspErrorCode.SUCCESS == code) {
                                        //支付模块初始化完成
                                    }
                                }
                                break;
                                case NOTIFICATION: {
                                    if (GspErrorCode.SUCCESS == code) {
                                        //推送模块初始化完成
                                    }
                                }
                                break;
                                case DC: {
                                    if (GspErrorCode.SUCCESS == code) {
                                        //dc模块初始化完成
                                    }
                                }
                                break;
                                case CUSTOMERSUPPORT: {
                                    if (GspErrorCode.SUCCESS == code) {
                                        //客服模块初始化完成
                                    }
                                }
                                break;
                                default:
                                    break;
                            }
                        }

                    });
        } catch (GspException e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

}
