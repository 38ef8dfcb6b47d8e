/*
 * Drives the legacy billing flow end to end under Robolectric. Each test queues an order, either
 * through MarketBillingService or as a hand-built PURCHASE_STATE_CHANGED broadcast, and pumps the
 * main looper and any AppService starts with deliver. It then advances the work with
 * PurchaseTest.run and reads the outcome from three places: the orders table through OrderDao, the
 * /api/kakin/android requests recorded by StandInServer, and the WebView's last URL. The static
 * AppReceiver.retryPending and MainActivity.developerPayloads are shared with the app, so they are
 * reset around every test.
 */
package jp.co.soltavex.legend.android;

import static jp.co.soltavex.legend.android.PurchaseTest.SKU;
import static jp.co.soltavex.legend.android.PurchaseTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import app.orders.OrderDao;
import app.referrer.InstallRecord;
import app.referrer.ViewIds;

import com.android.vending.billing.MarketBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Legacy billing broadcasts through AppReceiver, AppService, Security and BackgroundWorker. */
@RunWith(AppTestRunner.class)
public class LegacyBillingTest {
    /**
     * Gives the server a fresh folder for each test, removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(tmp.newFolder(), 120000);
        // Static fields outlive a test in the same JVM, so they are cleared before the activity
        // starts and sees them.
        AppReceiver.retryPending = false;
        MainActivity.developerPayloads.clear();
        activity = PurchaseTest.startMain();
        // Kept so tests can read the URL the page last loaded.
        webView = activity.findViewById(ViewIds.webview);
    }

    @After
    public void tearDown() {
        server.close();
        AppReceiver.retryPending = false;
    }

    /**
     * Builds one order's JSON; for example order("GPA.14", pkg, 0, "42") yields orderId GPA.14,
     * productId SKU, purchaseState 0 and developerPayload "42". State 0 is the granted case in
     * these tests, 1 the cancelled one, and purchaseTime is fixed at 1.
     */
    private String order(String orderId, String pkg, int state, String payload) throws Exception {
        return new JSONObject().put("orderId", orderId).put("productId", SKU).put("packageName", pkg)
                .put("purchaseState", state).put("purchaseTime", 1L).put("developerPayload", payload).toString();
    }

    /** Delivers the broadcasts and the AppService starts they cause, as Android would. */
    private void deliver() {
        // Four rounds, because a broadcast can start AppService and its command can send further
        // broadcasts that need another idle pass.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
                // Every started service is drained, but only AppService starts are run; any others
                // are dropped.
                if (AppService.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildService(AppService.class, started).create().startCommand(0, 1);
                }
            }
        }
    }

    /** The orders table's incomplete order ids, once BackgroundWorker's thread has written. */
    private List<String> incompleteOrders(int expected) throws InterruptedException {
        List<String> ids = new ArrayList<>();
        // Polls up to 100 times at 20 ms, about two seconds, until at least expected ids appear.
        // With expected 0 the body never runs and an empty list comes back at once.
        for (int i = 0; i < 100 && ids.size() < expected; i++) {
            Thread.sleep(20);
            // Cleared on each pass so the list holds the latest read rather than an accumulation.
            ids.clear();
            ArrayList rows = new OrderDao().getIncompleteOrders(activity);
            // getIncompleteOrders gives null once no row is left, as the first test asserts, so
            // null is read as empty.
            for (Object row : rows == null ? new ArrayList() : rows) {
                // Each raw row is an InstallRecord whose name carries the order id.
                ids.add(((InstallRecord) row).name);
            }
        }
        return ids;
    }

    private List<String> kakinOrders() {
        List<String> ids = new ArrayList<>();
        for (StandInServer.Request r : server.requests("/api/kakin/android")) {
            // Checked for every request, so one sent to another host fails the test.
            assertEquals("api-server.example", r.host);
            ids.add(r.param("order_id"));
        }
        return ids;
    }

    @Test
    public void job14_notifiedOrderIsRecordedVerifiedCompletedAndPageReloaded() throws Exception {
        // Issuing payload 42 lets the order's developerPayload "42" match.
        MainActivity.developerPayloads.add(42);
        MarketBillingService.addOrder(activity, order("GPA.14", activity.getPackageName(), 0, "42"));
        deliver();
        // The order is recorded as incomplete before any verification is sent.
        assertEquals(List.of("GPA.14"), incompleteOrders(1));
        run(2);
        deliver();
        assertEquals(List.of("GPA.14"), kakinOrders());
        // After verification the row is gone, the issued payload is used up and pendingRequestId
        // is back to 0.
        assertNull(new OrderDao().getIncompleteOrders(activity));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("/game/kakin/complete/"));
        assertTrue(MainActivity.developerPayloads.isEmpty());
        assertEquals(0, AppService.pendingRequestId);
    }

    @Test
    public void unissuedNonceIsIgnored() throws Exception {
        // Nonce 7 was never issued here, so the broadcast must be dropped even though its order,
        // package and payload "1" are all valid.
        Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(activity.getPackageName())
                .putExtra("inapp_signed_data", new JSONObject().put("nonce", 7L)
                        .put("orders", new JSONArray().put(new JSONObject(order("GPA.1", activity.getPackageName(), 0, "1")))).toString())
                .putExtra("inapp_signature", "sig");
        MainActivity.developerPayloads.add(1);
        activity.sendBroadcast(intent);
        deliver();
        run(2);
        assertTrue(incompleteOrders(0).isEmpty());
        assertTrue(kakinOrders().isEmpty());
    }

    @Test
    public void wrongPackageCancelledStateOrUnissuedPayloadGrantNothing() throws Exception {
        // Each order fails exactly one check: another package, cancelled state 1, or payload 99,
        // which was never issued.
        String[] orders = {
                order("GPA.p", "other.app", 0, "1"),
                order("GPA.s", activity.getPackageName(), 1, "1"),
                order("GPA.d", activity.getPackageName(), 0, "99")};
        MainActivity.developerPayloads.add(1);
        // Each order is carried through delivery and PurchaseTest.run before the next one is
        // queued.
        for (String o : orders) {
            MarketBillingService.addOrder(activity, o);
            deliver();
            run(2);
            deliver();
        }
        assertEquals("Unable to complete purchase", ShadowToast.getTextOfLatestToast());
        // Only GPA.d reaches the kakin API. GPA.p and GPA.d remain incomplete, GPA.s is never
        // recorded, and payload 1 stays unused.
        assertEquals(List.of("GPA.d"), kakinOrders());
        assertEquals(List.of("GPA.p", "GPA.d"), incompleteOrders(2));
        assertFalse(String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains("/game/kakin/complete/"));
        assertEquals(List.of(1), MainActivity.developerPayloads);
    }

    @Test
    public void check200IsRetried() throws Exception {
        MainActivity.developerPayloads.add(5);
        // With an empty order id, verification is expected to repeat: at least two kakin requests
        // after run(4), retryPending still true, and no success toast.
        MarketBillingService.addOrder(activity, order("", activity.getPackageName(), 0, "5"));
        deliver();
        run(4);
        assertTrue(kakinOrders().size() >= 2);
        assertTrue(AppReceiver.retryPending);
        assertNotEquals("Purchase Complete", ShadowToast.getTextOfLatestToast());
    }
}
