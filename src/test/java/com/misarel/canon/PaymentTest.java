/*
 * Exercises payment from GspBridge.pay through the order server and the SDK to the PayCallBack,
 * with the test game server taking the order and tracking requests. Before each test, MainActivity
 * is started, the game user id is set and a request mark is recorded. The pay helper then waits
 * for the first callback and returns it as text, and track finds the tracking report with a given
 * result after the mark. With the SDK's default answer a payment ends in onAbort; one test sets a
 * static field in BDGameSDK to get success instead. Further tests cover refused or unreachable
 * orders, a missing channel, invalid product info and GspEnvironment initialisation.
 */
package com.misarel.canon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.baidu.gamesdk.BDGameSDK;
import com.misarel.arda.MainActivity;
import com.misarel.gsp.android.CallbackModuleInit;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.PaymentAgent;
import com.misarel.gsp.android.payment.channel.Channel;
import com.misarel.gsp.android.payment.channel.ChannelHive;
import com.misarel.start.AppRunner;
import com.misarel.start.Await;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(AppRunner.class)
public class PaymentTest {
    /**
     * Product JSON holding the five fields a valid order carries; platformCoin 6.5 must reach the
     * server as price 6.50.
     */
    private static final String PRODUCT = "{\"id\":\"gem_60\",\"itemNameKey\":\"60 gems\","
            + "\"amount\":\"1\",\"platformCoin\":\"6.5\",\"itemDescKey\":\"A bag of gems\"}";
    private static final String APP_ID = "YOUR_GSP_APP_ID";
    /**
     * The path the order init is posted to, ending in the app id and the user id u42 set before
     * each test.
     */
    private static final String INIT_PATH = "/userpayment/104/1/init/" + APP_ID + "/u42";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<String>();
    /**
     * Each callback records one line: onSuccess with the order id, or the failure type followed by
     * its message.
     */
    private final PayCallBack callback = new PayCallBack() {
        @Override
        public void onSuccess(String orderId) {
            results.add("onSuccess " + orderId);
        }

        @Override
        public void onFailed(String type, String message) {
            results.add(type + " " + message);
        }
    };
    /**
     * Request count at the start of each test, so later waits skip the requests that earlier tests
     * sent.
     */
    private int mark;

    @Before
    public void startGame() {
        // AsyncTask work runs inline, so background steps of the payment happen on the calling
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(MainActivity.class).setup();
        GspMetaHive.getInstance().setGameUserId("u42");
        mark = GameServer.requests().size();
    }

    private String pay(String productInfo) throws InterruptedException {
        // Clearing first makes results.get(0) the first callback of this call.
        results.clear();
        GspBridge.getInstance().pay("baidu", callback, productInfo, "ext-1");
        Await.until("the pay callback", () -> !results.isEmpty());
        return results.get(0);
    }

    private GameServer.Request track(String result) throws InterruptedException {
        // The tracking report is matched by result, so each outcome can be looked up among the
        // requests sent after the mark.
        GameServer.Request track = Await.request(mark, r -> r.path.equals("/userpayment/dc/" + APP_ID)
                && result.equals(r.params.get("result")));
        assertEquals("baidu", track.params.get("channel"));
        assertEquals("u42", track.params.get("user"));
        return track;
    }

    private Bundle metaData() {
        // Returns the package's live meta-data bundle; it is edited in place, so a later init call
        // reads the changed hosts.
        return shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    @Test
    public void payPostsTheOrderAndEndsInAbortFromTheUnpaidSdk() throws Exception {
        String result = pay(PRODUCT);

        GameServer.Request init = Await.request(mark, r -> r.path.equals(INIT_PATH));
        assertEquals("POST", init.method);
        assertEquals("gem_60", init.params.get("product_id"));
        assertEquals("6.50", init.params.get("price"));
        assertEquals("baidu", init.params.get("platform"));
        assertEquals("ext-1", init.params.get("extend"));
        assertEquals("1.5", init.params.get("client_version"));
        assertTrue(result, result.matches("onAbort \\S+"));
        track("abort");
    }

    @Test
    public void paidEndsInSuccess() throws Exception {
        // payResultCode is a private static field, so it is set by reflection and put back to -30
        // in finally, so that later tests get the default answer even if this one fails.
        Field answer = BDGameSDK.class.getDeclaredField("payResultCode");
        answer.setAccessible(true);
        answer.set(null, 0);
        try {
            String result = pay(PRODUCT);
            assertTrue(result, result.matches("onSuccess \\S+"));
        } finally {
            answer.set(null, -30);
        }
        assertEquals("SUCCESS", track("success").params.get("ecode"));
    }

    @Test
    public void refusedOrUnreachableOrderServerOrMissingChannelEndsInFail() throws Exception {
        // Blanking the product id gets the order refused, which should give a failed JSON body and
        // the transaction-init-failure code in tracking.
        String refused = pay(PRODUCT.replace("gem_60", ""));
        assertTrue(refused, refused.startsWith("onFail {\"result\":\"failed\""));
        assertEquals(String.valueOf(GspErrorCode.TRANSACTION_INIT_FAILURE.getValue()),
                track("failed").params.get("ecode"));

        // Re-initialising with the payment host at loopback port 1 makes the order post fail to
        // reach a server.
        metaData().putString("GSP_PAYMENT_HOST_CN", "http://127.0.0.1:1/");
        GspEnvironment.getInstance().init(app, APP_ID, "secret", GspEnvironment.ServerNode.CN, record(new ArrayList<String>()));
        String unreachable = pay(PRODUCT);
        assertTrue(unreachable, unreachable.startsWith("onFail "));

        Channel baidu = ChannelHive.findChannel(ChannelHive.ChannelId.BAIDU);
        // With the channel unregistered, pay must fail with a message naming it; finally registers
        // the saved channel again for later tests.
        ChannelHive.registerChannel(ChannelHive.ChannelId.BAIDU, null);
        try {
            assertEquals("onFail Payment channel BAIDU is not available", pay(PRODUCT));
        } finally {
            ChannelHive.registerChannel(ChannelHive.ChannelId.BAIDU, baidu);
        }
    }

    @Test
    public void incompleteOrNonJsonProductInfoSendsNothing() throws Exception {
        // The first call lacks the name, coin and description fields, and the second is not JSON;
        // neither may call back or post, so the single result and the single init request both
        // come from the valid pay.
        GspBridge.getInstance().pay("baidu", callback, "{\"id\":\"gem_60\",\"amount\":\"1\"}", "ext-1");
        GspBridge.getInstance().pay("baidu", callback, "not json", "ext-1");
        pay(PRODUCT);
        assertEquals(1, results.size());
        assertEquals(1, Await.received(mark, r -> r.path.equals(INIT_PATH)).size());
    }

    private static CallbackModuleInit record(final List<String> reports) {
        return new CallbackModuleInit() {
            @Override
            public void onMoudleComplete(GspEnvironment.GspModuleId module, GspErrorCode code, String message) {
                // Each module's outcome is recorded as its id and code, in call order, so the list
                // shows the order in which modules report.
                reports.add(module + " " + code);
            }

            @Override
            public void onAllMoudleComplete(GspErrorCode code, String message) {
                reports.add("ALL " + code);
            }
        };
    }

    @Test
    public void gspInitTakesTheNodesHostAndRejectsAnEmptyAppId() throws Exception {
        List<String> reports = new ArrayList<String>();
        GspEnvironment.getInstance().init(app, "app-1", "secret", GspEnvironment.ServerNode.US, record(reports));
        // The US node's host comes from GSP_PAYMENT_HOST_US in meta-data, which the next step
        // removes.
        assertEquals("http://127.0.0.1:18080/us/", PaymentAgent.getPaymentHost());
        assertEquals("app-1", GspMetaHive.getInstance().getGspAppId());
        assertEquals("[PAYMENT SUCCESS, NOTIFICATION SUCCESS, DC SUCCESS, CUSTOMERSUPPORT SUCCESS, ALL SUCCESS]",
                reports.toString());

        // Without the US host the payment module reports UNKNOWN, and the overall result follows
        // it while the other modules still succeed.
        metaData().remove("GSP_PAYMENT_HOST_US");
        reports.clear();
        GspEnvironment.getInstance().init(app, "app-1", "secret", GspEnvironment.ServerNode.US, record(reports));
        assertEquals("[PAYMENT UNKNOWN, NOTIFICATION SUCCESS, DC SUCCESS, CUSTOMERSUPPORT SUCCESS, ALL UNKNOWN]",
                reports.toString());

        try {
            // An empty app id must make init throw GspException.
            GspEnvironment.getInstance().init(app, "", "secret", GspEnvironment.ServerNode.CN, record(reports));
            fail("an empty app id must be refused");
        } catch (GspException expected) {
        }
    }
}
