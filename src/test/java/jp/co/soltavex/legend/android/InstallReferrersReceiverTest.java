/*
 * Sends an install-referrer broadcast to the app and checks that the receiver forwards it to each
 * partner. Three postbacks must arrive at a local server, built from the referrer, the device's
 * ANDROID_ID and the package name. The referrer is also logged under the AnalyticsReceiver tag.
 */
package jp.co.soltavex.legend.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.StandInServer;

/** An install-referrer broadcast reaches every partner receiver. */
@RunWith(AppTestRunner.class)
public class InstallReferrersReceiverTest {
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void referrerBroadcastReachesEachPartnerPostback() throws Exception {
        // The server records the host each request was addressed to, so the asserts can check
        // hosts without real network traffic.
        server = StandInServer.start(Files.createTempDirectory("cdn").toFile(), 60_000);
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID lets the asserts check the device fields exactly.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The referrer is percent-encoded: %3D is "=" and %26 is "&", so utm_campaign decodes to
        // TAG42.
        String referrer = "utm_source%3Dmobpartner%26utm_campaign%3DTAG42%26utm_medium%3Dcpi";

        // setPackage limits delivery to this app's receivers, and idling the main looper runs
        // their onReceive.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();

        StandInServer.Request mob = server.await("/v2/ws.php", 10_000);
        assertNotNull(mob);
        assertEquals("ws.mobpartner.com", mob.host);
        // TAG42 comes from the decoded utm_campaign, and order_id starts with the ANDROID_ID.
        assertEquals("TAG42", mob.param("mobtag"));
        assertTrue(mob.param("order_id").startsWith("a1b2c3"));
        StandInServer.Request aarki = server.await("/pbn/install.json", 10_000);
        assertNotNull(aarki);
        // This postback gets the referrer still encoded, exactly as it was broadcast.
        assertEquals(referrer, aarki.param("referrer"));
        assertEquals("a1b2c3", aarki.param("device_id"));
        StandInServer.Request appia = server.await("/installAd.jsp", 10_000);
        assertNotNull(appia);
        // Of the three postbacks, only this one is asserted to use https; it carries the package
        // name.
        assertTrue(appia.https);
        assertEquals(app.getPackageName(), appia.param("packageName"));
        assertTrue(ShadowLog.getLogsForTag("AnalyticsReceiver").get(0).msg.contains(referrer));
    }
}
