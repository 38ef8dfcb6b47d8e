/*
 * Checks how MainActivity gets its uuid from a StandInServer. On first launch it calls
 * /api/uuid/create/331/, stores a 32-character uuid through UserDao, loads the top page and later
 * calls /api/uuid/registerandroid/331/. A uuid already stored skips create. An unreachable server
 * gives time_out.html and a dialog whose positive button tries again once a server is up. launch()
 * binds DownloadService before building the activity, and topPage builds the URL each case expects
 * loaded.
 */
package jp.co.soltavex.legend.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.webkit.WebView;

import app.orders.UserDao;
import app.referrer.ViewIds;
import app.util.KeyHasher;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

/** MainActivity gets the user's uuid from the game server once, then loads the game's top page. */
@RunWith(AppTestRunner.class)
public class UserLoaderTest {
    @Rule public TemporaryFolder cdn = new TemporaryFolder();
    private StandInServer server;

    @Before
    public void freshProcess() {
        // appReady is static and survives between cases in one JVM, so it is reset for each case.
        MainActivity.appReady = false;
    }

    @After
    public void stopServer() {
        if (server != null) server.close();
    }

    @Test
    public void firstLaunchGetsStoresAndRegistersANewUuid() throws Exception {
        server = StandInServer.start(cdn.getRoot(), 60_000);
        MainActivity main = launch();
        assertEquals(1, server.requests("/api/uuid/create/331/").size());
        String uuid = new UserDao().getUuid(main);
        assertEquals(32, uuid.length());
        assertEquals(topPage(uuid), shadowOf((WebView) main.findViewById(ViewIds.webview)).getLastLoadedUrl());
        // Registration comes after the page load, so it is polled for rather than read at once.
        SplashActivityTest.waitFor(() -> !server.requests("/api/uuid/registerandroid/331/").isEmpty());
        assertTrue(server.requests("/api/uuid/registerandroid/331/").get(0).path.endsWith("/" + uuid));
    }

    @Test
    public void returningUserKeepsTheStoredUuid() throws Exception {
        server = StandInServer.start(cdn.getRoot(), 60_000);
        // The uuid comes from the server itself rather than being made up, so the server already
        // knows it.
        String uuid = server.newUuid("null");
        ContentValues values = new ContentValues();
        values.put(UserDao.COLUMNS[0], uuid);
        new UserDao().insertUuid(RuntimeEnvironment.getApplication(), values);
        MainActivity main = launch();
        // The prefix has no 331, so a create request of any form fails the case.
        assertTrue(server.requests("/api/uuid/create/").isEmpty());
        assertEquals(topPage(uuid), shadowOf((WebView) main.findViewById(ViewIds.webview)).getLastLoadedUrl());
    }

    @Test
    public void unreachableServerShowsTimeOutPageAndRetryWorks() throws Exception {
        StandInServer.start(cdn.getRoot(), 60_000).close();   // no stand-in of this JVM answers now
        MainActivity main = launch();
        WebView web = main.findViewById(ViewIds.webview);
        assertEquals("file:///android_asset/time_out.html", shadowOf(web).getLastLoadedUrl());
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(retry.isShowing());

        // The new server is up before the click, on the same folder, so the retry can succeed.
        server = StandInServer.start(cdn.getRoot(), 60_000);
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SplashActivityTest.waitFor(() -> !server.requests("/api/uuid/create/").isEmpty());
        String uuid = new UserDao().getUuid(main);
        assertNotNull(uuid);
        assertEquals(topPage(uuid), shadowOf(web).getLastLoadedUrl());
    }

    /** Creates MainActivity as Android would, with its DownloadService bound. */
    private static MainActivity launch() {
        // Unlike startMain in PurchaseTest, this does not wait for a uuid; cases poll with waitFor
        // where the result comes later.
        DownloadService download = Robolectric.setupService(DownloadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), download.onBind(new Intent()));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String topPage(String uuid) {
        // The URL is the uuid, then KeyHasher.computeKey of it, then "/331/" and the default
        // language, e.g. ending "/331/en" under an English locale.
        return "https://game-server.example/game/userid/top/" + uuid + "/" + KeyHasher.computeKey(uuid) + "/331/"
                + Locale.getDefault().getLanguage();
    }
}
