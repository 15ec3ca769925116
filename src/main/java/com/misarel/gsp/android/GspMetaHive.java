package com.misarel.gsp.android;

/**
 * The values that the GSP modules share: the app id and payment host set by GspEnvironment.init,
 * and the game's user id, set by the game after its own login.
 */
public class GspMetaHive {
    private static final GspMetaHive instance = new GspMetaHive();

    private String gspAppId;
    private String gameUserId;
    private String paymentHost;

    public static GspMetaHive getInstance() {
        return instance;
    }

    public String getGspAppId() {
        return gspAppId;
    }

    void setGspAppId(String gspAppId) {
        this.gspAppId = gspAppId;
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public void setGameUserId(String gameUserId) {
        this.gameUserId = gameUserId;
    }

    public String getPaymentHost() {
        return paymentHost;
    }

    void setPaymentHost(String paymentHost) {
        this.paymentHost = paymentHost;
    }
}
