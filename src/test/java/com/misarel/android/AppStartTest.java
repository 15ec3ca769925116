/*
 * Checks that start-up reads the packaged settings and that the shared helpers behave at their
 * edges: property-list defaults and errors, query-string building, missing zip entries, device-id
 * hashing and screen resolution. MetaInfo keeps static values, so the uuid and resolution tests
 * call MetaInfo.init again after changing the shadowed device, and each value is recomputed.
 */
package com.misarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.misarel.android.utils.HttpUtil;
import com.misarel.canon.nd91.ND91MainApplication;
import com.misarel.canon.nd91.StartupConfig;
import com.misarel.gsp.android.payment.PaymentAgent;
import com.misarel.start.AppRunner;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(AppRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appStartsFromTheManifestWithTheShippedSettings() {
        // The expected values are those packaged with the test build. The payment-host check holds
        // only if GspEnvironment.init ran during start-up with meta-data for the chosen node.
        assertTrue(app instanceof ND91MainApplication);
        assertEquals("com.misarel.canon.baiduDK", MetaInfo.getPackageName());
        assertEquals("1.5", MetaInfo.getApkVersion());
        assertEquals(10506, MetaInfo.getApkVersionCode());
        assertEquals("http://127.0.0.1:18080/dc", StartupConfig.getDcUrl());
        assertEquals("canon_baidu", StartupConfig.getDcUniqueKey());
        assertEquals("SHOW_ALL", StartupConfig.getResolutionPolicy());
        assertEquals("1.5", StartupConfig.getReleaseVersion());
        assertTrue(StartupConfig.isExternalLibLoaderEnabled());
        assertFalse(StartupConfig.isLocalDevelopMode());
        assertEquals("http://127.0.0.1:18080/", PaymentAgent.getPaymentHost());
    }

    @Test
    public void plistGivesDefaultsForAbsentKeysAndRejectsMalformedFiles() throws Exception {
        PlistDictionary dict = PlistDictionary.mapFromAssetsFile(app, "StartupConfig.plist");
        // Absent keys give false and null rather than throwing.
        assertFalse(dict.getBool("NoSuchKey"));
        assertNull(dict.getString("NoSuchKey"));
        try {
            // This asset is not a property list, so parsing must throw XmlPullParserException.
            PlistDictionary.mapFromAssetsFile(app, "bundleVersion");
            fail("a file that is no property list must throw");
        } catch (XmlPullParserException expected) {
        }
    }

    @Test
    public void urlBuilderEncodesPairsInOrderAfterTheRightSeparator() {
        Map<String, String> more = new LinkedHashMap<String, String>();
        more.put("z", "last");
        more.put("y", null);
        // Trace: the base has no ?, so the first pair follows ?. The space becomes +, & and =
        // become %26 and %3D, null becomes empty, and 中 becomes its UTF-8 bytes. The map's pairs
        // come last, in LinkedHashMap insertion order.
        assertEquals("http://h/dc?a=1+2&b=%26%3D&c=&d=%E4%B8%AD&z=last&y=",
                new HttpUtil.URLBuilder("http://h/dc").put("a", "1 2").put("b", "&=")
                        .put("c", null).put("d", "中").put(more).toString());
        // A base that already has a query is continued with &.
        assertEquals("http://h/dc?x=1&y=2",
                new HttpUtil.URLBuilder("http://h/dc?x=1").put("y", "2").toString());
    }

    @Test
    public void zipExtractorNamesTheMissingEntryAndTheArchive() throws Exception {
        // The app's own APK serves as the archive, and the finally block closes it whatever the
        // outcome.
        ZipExtractor zip = new ZipExtractor(app.getPackageCodePath());
        try {
            zip.extractFileToString("assets/none");
            fail("a missing entry must throw");
        } catch (FileNotFoundException e) {
            // The message must name both the entry and the archive path.
            assertTrue(e.getMessage().contains("assets/none"));
            assertTrue(e.getMessage().contains(app.getPackageCodePath()));
        } finally {
            zip.close();
        }
    }

    @Test
    public void uuidFollowsTheSerialAndImeiRules() throws Exception {
        // The model prefixes the joined ids, so M1 with serial 123 and IMEI 456 hashes
        // "M1.123456". A serial of "unknown" or an IMEI of zeros is left out, and when neither id
        // is usable the uuid is all zeros.
        ShadowBuild.setModel("M1");
        assertEquals(uuidOf("M1.123456"), uuidFor("123", "456"));
        assertEquals(uuidOf("M1.456"), uuidFor("unknown", "456"));
        assertEquals(uuidOf("M1.123"), uuidFor("123", "000000000000000"));
        assertEquals("00000000-0000-0000-0000-000000000000", uuidFor("0", ""));
    }

    private String uuidFor(String serial, String imei) {
        // Each call overrides the serial property and the shadowed IMEI, then reruns
        // MetaInfo.init, because getUuid returns the value computed there.
        ShadowSystemProperties.override("ro.serialno", serial);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        MetaInfo.init(app);
        return MetaInfo.getUuid();
    }

    private static String uuidOf(String src) throws Exception {
        // Builds the expected value: MD5 of the source text, then a name-based UUID of those
        // digest bytes, which hashes them again, upper-cased.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(src.getBytes(StandardCharsets.UTF_8));
        return UUID.nameUUIDFromBytes(md5).toString().toUpperCase();
    }

    @Test
    public void resolutionPutsTheLongerSideFirstInEitherOrientation() {
        for (String orientation : new String[] {"port", "land"}) {
            // Both orientations are tried, so the check covers width above height and height above
            // width.
            RuntimeEnvironment.setQualifiers(orientation);
            MetaInfo.init(app);
            DisplayMetrics metrics = app.getResources().getDisplayMetrics();
            // The longer side is expected first in either orientation: portrait metrics of 480 by
            // 800 must give width 800 and "800x480".
            int longer = Math.max(metrics.widthPixels, metrics.heightPixels);
            int shorter = Math.min(metrics.widthPixels, metrics.heightPixels);
            // On a square screen the longer-first check would prove nothing.
            assertTrue(longer > shorter);
            assertEquals(longer, MetaInfo.getResolutionWidth());
            assertEquals(longer + "x" + shorter, MetaInfo.getResolution());
        }
    }
}
