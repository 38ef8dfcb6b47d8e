/*
 * Runs MainActivity under Robolectric against a StandInServer and a BillingClient whose products
 * and paid purchases each case sets itself. The cases check that a paid purchase reaches
 * /api/kakin/android, is consumed and reloads the page, and that an order left incomplete in the
 * database is reported at start. The server, the store lists and AppReceiver.retryPending are
 * shared static state, so setUp and tearDown reset them around every case. A case calls start()
 * first, then buy() or run(n) to let time pass, and reads the order ids the server received
 * through kakinOrders().
 */
package jp.co.soltavex.legend.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import app.database.DatabaseManager;
import app.orders.OrderDao;
import app.orders.UserDao;
import app.referrer.StringIds;
import app.referrer.ViewIds;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** In-app purchase and incomplete orders at start, with the stand-in store and servers. */
@RunWith(AppTestRunner.class)
public class PurchaseTest {
    static final String SKU = "jp.co.soltavex.legend.virtualmoney001";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(tmp.newFolder(), 120000);
        // check200IsRetried leaves retryPending true, so it is cleared here and in tearDown.
        AppReceiver.retryPending = false;
        BillingClient.clear();
        // The store now sells SKU but holds no paid purchase, so a flow started without
        // addPurchase ends as cancelled, which unpaidStoreGrantsNothing relies on.
        BillingClient.addProduct(SKU, "100 coins", 120000000L);
    }

    @After
    public void tearDown() {
        server.close();
        BillingClient.clear();
        AppReceiver.retryPending = false;
    }

    /** Starts MainActivity and waits until it holds a uuid. */
    static MainActivity startMain() throws InterruptedException {
        // Android hands the bound DownloadService's binder to MainActivity
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Registers a created DownloadService's binder for its ComponentName, so MainActivity's
        // bindService gets it during setup().
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.buildService(DownloadService.class).create().get().onBind(null));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The uuid only appears after the main looper has run, so each round idles the looper and
        // sleeps 20 ms. After 200 rounds, about 4 s of sleep, the assert below fails the case.
        for (int i = 0; i < 200 && (activity.uuid == null || activity.uuid.isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no uuid", activity.uuid != null && !activity.uuid.isEmpty());
        return activity;
    }

    /** Lets the given seconds pass, a second at a time, for the main thread and MainActivity's network thread. */
    static void run(long seconds) {
        for (long i = 0; i < seconds; i++) {
            // Each round moves the main clock one second, firing posts delayed up to then, and
            // then drains the network looper, so work queued there runs before the next second;
            // run(3) is three rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shadowOf(MainActivity.networkLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() throws InterruptedException {
        activity = startMain();
        webView = activity.findViewById(ViewIds.webview);
    }

    private static Purchase purchase(String orderId, String pkg) throws Exception {
        return purchase(orderId, pkg, 0);
    }

    private static Purchase purchase(String orderId, String pkg, int state) throws Exception {
        // purchaseState 0 reads as purchased through Purchase.b() and 1 as neither. The token is
        // "token-" plus the order id (e.g. token-GPA.5), which is how the store finds the purchase
        // again to acknowledge or consume it.
        return new Purchase(new JSONObject().put("orderId", orderId).put("packageName", pkg).put("productId", SKU)
                .put("purchaseTime", 1L).put("purchaseState", state).put("purchaseToken", "token-" + orderId).toString(), "sig");
    }

    /** The page asks for the product; the user confirms. */
    private void buy() {
        // Follows the page's purchase link, confirms the dialog it raises, then gives the store's
        // posted answer and the server calls three seconds.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "game://action.kakin/" + SKU + "/u1");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(3);
    }

    private List<String> kakinOrders() {
        List<String> ids = new ArrayList<>();
        // Order ids arrive in order with repeats kept, so the list's size also counts retries.
        for (StandInServer.Request r : server.requests("/api/kakin/android")) {
            ids.add(r.param("order_id"));
        }
        return ids;
    }

    private static void addOrderRow(String orderId) {
        // Writes a row with completion_flg 0 straight into the second database and closes it,
        // before start(), so MainActivity finds the order incomplete when it starts.
        DatabaseManager dbm = new DatabaseManager(RuntimeEnvironment.getApplication(), true,
                DatabaseManager.DbSelection.Second);
        ContentValues values = new ContentValues();
        values.put("order_id", orderId);
        values.put("product_id", SKU);
        values.put("completion_flg", 0);
        dbm.secondDb.insert("orders", null, values);
        dbm.close();
    }

    @Test
    public void job5_paidPurchaseIsVerifiedConsumedAndPageReloaded() throws Exception {
        start();
        BillingClient.addPurchase(purchase("GPA.5", activity.getPackageName()));
        buy();
        run(1);
        assertEquals(List.of("GPA.5"), kakinOrders());
        assertEquals("Purchase Complete", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("/game/kakin/complete/"));
        List<Object> owned = new ArrayList<>();
        // A new client sees the same static owned list, so an empty answer means the purchase
        // handed out by buy() was consumed.
        BillingClient.e(activity).a().f("inapp", (result, list) -> owned.addAll(list));
        run(1);
        assertTrue("consumed", owned.isEmpty());
    }

    @Test
    public void job6_incompleteOrderIsReportedAndMarkedComplete() throws Exception {
        addOrderRow("GPA.6");
        start();
        run(3);
        assertEquals(List.of("GPA.6"), kakinOrders());
        assertNull(new OrderDao().getIncompleteOrders(activity));
    }

    @Test
    public void unpaidStoreGrantsNothing() throws Exception {
        start();
        buy();
        assertTrue(kakinOrders().isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeNotReadyShowsBillingErrorDialog() throws Exception {
        start();
        activity.billingManager = new BillingManager();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "game://action.kakin/" + SKU + "/u1");
        // No run() comes first: the alert must be up as soon as shouldOverrideUrlLoading returns.
        assertEquals(activity.getString(StringIds.alert_kakin_error),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void wrongPackageOrPurchaseStateIsNotGranted() throws Exception {
        start();
        BillingClient.addPurchase(purchase("GPA.p", "other.app"));
        buy();
        // The first purchase carries package other.app. The second goes to the listener directly,
        // with purchasing set, and its JSON state 1 makes Purchase.b() return 0.
        activity.purchasing = true;
        activity.purchaseListener.onPurchaseVerify(purchase("GPA.s", activity.getPackageName(), 1));
        run(2);
        assertTrue(kakinOrders().isEmpty());
        assertEquals("Unable to complete purchase", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void check200IsRetried() throws Exception {
        // The row and the paid purchase both have an empty order id, and the asserts expect both
        // to stay unfinished. In four seconds there are at least four requests, the row stays
        // incomplete and retryPending is set.
        addOrderRow("");
        start();
        BillingClient.addPurchase(purchase("", activity.getPackageName()));
        buy();
        run(4);
        // the purchase's verification and the order's report both go on asking
        assertTrue(kakinOrders().size() >= 4);
        assertNotNull(new OrderDao().getIncompleteOrders(activity));
        assertTrue(AppReceiver.retryPending);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectionErrorIsRetried() throws Exception {
        addOrderRow("GPA.r");
        start();
        BillingClient.addPurchase(purchase("GPA.v", activity.getPackageName()));
        // The server is closed while buy() runs, so verification fails to connect. A new server on
        // a new folder is up before run(4) lets the retries go.
        server.close();
        buy();
        server = StandInServer.start(tmp.newFolder(), 120000);
        run(4);
        // the new server does not know the uuid (403): both go on asking, nothing is granted
        assertTrue(kakinOrders().containsAll(List.of("GPA.r", "GPA.v")));
        assertNotNull(new OrderDao().getIncompleteOrders(activity));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
