/*
 * Checks the analytics reports the app sends to the test game server's /dc endpoint, and the
 * device registration it sends to /ci. The reports method keeps only the /dc requests received
 * from a given index onward that carry this install's key, and awaitReports polls through Await
 * until enough of them have arrived. Most tests first wait for the first-open report that app
 * start sends by itself. They then record GameServer.requests().size() as a mark, so that only the
 * reports they trigger afterwards are counted. One test points DcSender at a port with no listener
 * and shows that the failed report still arrives once a server appears there.
 */
package com.misarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.misarel.arda.dc.CanonDcSender;
import com.misarel.canon.nd91.StartupConfig;
import com.misarel.start.AppRunner;
import com.misarel.start.Await;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppRunner.class)
public class DcReportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read once per test instance; every /dc report and the /ci registration must carry this key,
     * and it must survive a second onCreate.
     */
    private final String installKey = MetaInfo.getInstallKey();

    /**
     * Filtering by install key, from index from onward, keeps earlier requests in the run and
     * requests from other installs out of the count.
     */
    private List<GameServer.Request> reports(int from) {
        return Await.received(from, r -> r.path.equals("/dc") && installKey.equals(r.params.get("install_key")));
    }

    /**
     * Re-reads the list after the wait, because more reports may have come in meanwhile; callers
     * index the result in the order the reports were received.
     */
    private List<GameServer.Request> awaitReports(int from, int count) throws InterruptedException {
        Await.until(count + " reports", () -> reports(from).size() >= count);
        return reports(from);
    }

    @Test
    public void newInstallSendsTheFirstOpenReport() throws Exception {
        // Index 0 from the start of the run is the first-open report that app start sends with no
        // call from the test.
        GameServer.Request report = awaitReports(0, 1).get(0);
        assertEquals("11", report.params.get("_ac_type"));
        assertEquals("first_open", report.params.get("category"));
        assertEquals("duoku", report.params.get("platform"));
        assertEquals("duoku", report.params.get("store"));
        assertEquals("canon_baidu", report.params.get("_uniq_key"));
        // clientpixel is width*height, so a 1080 by 1920 screen gives 1080*1920.
        assertEquals(MetaInfo.getResolutionWidth() + "*" + MetaInfo.getResolutionHeight(),
                report.params.get("clientpixel"));
    }

    @Test
    public void secondStartOfTheSameInstallSendsNoInstallReport() throws Exception {
        // A second onCreate on the same application must keep the install key and send no new
        // install report. The load report sent next gives a second report to wait for, and finding
        // it at index 1 shows that nothing came between.
        app.onCreate();
        assertEquals(installKey, MetaInfo.getInstallKey());
        CanonDcSender.sendLoadTransferInfo("after-second-start");
        List<GameServer.Request> sent = awaitReports(0, 2);
        assertEquals("first_open", sent.get(0).params.get("category"));
        assertEquals("after-second-start", sent.get(1).params.get("step"));
    }

    @Test
    public void canonDcSenderReportsCarryTheirFieldsInTheOrderSent() throws Exception {
        awaitReports(0, 1);
        // The mark is taken after the first-open report has arrived, so that report is not among
        // the three waited for next.
        int mark = GameServer.requests().size();
        CanonDcSender.sendLoadTransferInfo("step-3");
        CanonDcSender.sendNotiInfo();
        CanonDcSender.sendOfficialChannelInfo("he", "he-channel-1");

        List<GameServer.Request> sent = awaitReports(mark, 3);
        GameServer.Request load = sent.get(0);
        assertEquals("5", load.params.get("_ac_type"));
        assertEquals("step-3", load.params.get("step"));
        assertEquals("0", load.params.get("interval"));
        assertEquals("duoku", load.params.get("platform"));
        // Only the last 14 characters of viral_id are checked, and they must all be digits;
        // whatever comes before them is not checked.
        assertTrue(load.params.get("viral_id").matches(".*\\d{14}"));
        GameServer.Request noti = sent.get(1);
        assertEquals("101", noti.params.get("_ac_type"));
        assertEquals("noti", noti.params.get("category"));
        assertEquals("noti_enter", noti.params.get("sub_category"));
        assertEquals("duoku", noti.params.get("platform"));
        GameServer.Request official = sent.get(2);
        assertEquals("7", official.params.get("_ac_type"));
        assertEquals("he", official.params.get("platform"));
        assertEquals("he-channel-1", official.params.get("channel_id"));
        assertEquals(MetaInfo.getMacAddress(), official.params.get("mac"));
    }

    @Test
    public void dcSenderReportsCarryTheirFields() throws Exception {
        awaitReports(0, 1);
        int mark = GameServer.requests().size();
        // A null referrer must leave src out of the request entirely, while a non-null one is
        // passed through as src.
        DcSender.sendInstallInfo("install", null);
        DcSender.sendInstallInfo("install", "ref-1");
        DcSender.sendNotiInfo();
        DcSender.sendLoadTransferInfo("s9");

        List<GameServer.Request> sent = awaitReports(mark, 4);
        assertEquals("11", sent.get(0).params.get("_ac_type"));
        assertEquals("install", sent.get(0).params.get("category"));
        assertFalse(sent.get(0).params.containsKey("src"));
        assertEquals("ref-1", sent.get(1).params.get("src"));
        assertEquals("101", sent.get(2).params.get("_ac_type"));
        assertEquals("noti_enter", sent.get(2).params.get("sub_category"));
        GameServer.Request load = sent.get(3);
        assertEquals("5", load.params.get("_ac_type"));
        assertEquals("s9", load.params.get("step"));
        // Both gameversion and gameVersion are sent: the first carries the same version code and
        // the second the same version name that the /ci registration reports.
        assertEquals("10506", load.params.get("gameversion"));
        assertEquals("1.5", load.params.get("gameVersion"));
    }

    @Test
    public void aReportThatFailsFirstIsRetriedAndArrives() throws Exception {
        // Binding port 0 lets the system pick a free loopback port; closing the socket leaves
        // nothing listening there, so the first send fails.
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port;
        try (ServerSocket free = new ServerSocket(0, 0, loopback)) {
            port = free.getLocalPort();
        }
        final String url = "http://127.0.0.1:" + port + "/dc";
        // The separate key tells the retried request apart from the reports that go to the test
        // game server.
        DcSender.init(url, "retry-key");
        DcSender.sendNotiInfo();
        // The DcSender log line proves that the first attempt failed before any server listens on
        // the port.
        Await.until("a failed send", () -> ShadowLog.getLogsForTag("DcSender").stream()
                .anyMatch(log -> log.msg.startsWith("Unable to send to dc: " + url)));

        final List<String> got = new CopyOnWriteArrayList<String>();
        // Starting a server on the same port only after the failure means that whatever reaches it
        // must be a retry.
        HttpServer late = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        late.createContext("/", exchange -> {
            got.add(exchange.getRequestURI().getRawQuery());
            // A length of -1 sends status 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        late.start();
        try {
            Await.until("the retried report", () -> !got.isEmpty());
            assertTrue(got.get(0).contains("_uniq_key=retry-key"));
            assertTrue(got.get(0).contains("install_key=" + installKey));
        } finally {
            // Stopping with no delay frees the port even when an assertion above fails.
            late.stop(0);
        }
    }

    @Test
    public void ciServiceRegistersTheDevice() throws Exception {
        int mark = GameServer.requests().size();
        // Await.request waits for the first /ci request that arrives after the mark.
        ApplicationHelper.startCiService(app, StartupConfig.getCIServiceUrl());
        GameServer.Request ci = Await.request(mark, r -> r.path.equals("/ci"));
        assertEquals("com.misarel.canon.baiduDK", ci.params.get("package"));
        assertEquals("1.5", ci.params.get("version_name"));
        assertEquals("10506", ci.params.get("version_code"));
        assertEquals(installKey, ci.params.get("install_key"));
        assertTrue(ci.params.containsKey("udid"));
    }
}
