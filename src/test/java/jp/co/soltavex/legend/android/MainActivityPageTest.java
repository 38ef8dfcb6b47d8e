package jp.co.soltavex.legend.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import app.orders.UserDao;
import app.referrer.ViewIds;
import app.util.AppUtils;
import app.util.KeyHasher;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import server.StandInServer;

/** MainActivity's page actions, page bridge, deep link and once-only sends. */
@RunWith(AppTestRunner.class)
public class MainActivityPageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    private String uuid;

    @Before
    public void startServerWithKnownUser() throws Exception {
        // The cdn folder is the server's root.
        server = StandInServer.start(tmp.newFolder("cdn"), 60_000);
        uuid = server.newUuid("h7");
        ContentValues values = new ContentValues();
        // COLUMNS[0] is used as the uuid column of the inserted row.
        values.put(UserDao.COLUMNS[0], uuid);
        new UserDao().insertUuid(RuntimeEnvironment.getApplication(), values);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Creates MainActivity as Android would, with its DownloadService bound. */
    static MainActivity launch(Intent intent) {
        // For tests that need only the activity, not its lifecycle controller.
        return start(intent).get();
    }

    /**
     * Returns the controller so a test can pause, deliver a new intent and resume.
     */
    static ActivityController<MainActivity> start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(intent));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The intent a browser's legend:// link with this code resolves to through the package manager. */
    private static Intent link(String code) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("legend://collabo?code=" + code + "&cid=com.partner.app"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0);
        assertEquals(1, found.size());
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        // Made explicit, so the activity is built from the component the package manager chose.
        return link.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
    }

    static boolean page(MainActivity main, String url) {
        // Hands the URL to the WebView's client. A true result means the activity handled the URL
        // itself instead of letting the WebView load it.
        return shadowOf(main.webView).getWebViewClient().shouldOverrideUrlLoading(main.webView, url);
    }

    @Test
    public void deepLinkAsksUrlSchemeApiAndShowsItsMessage() throws Exception {
        ActivityController<MainActivity> main = start(link("C42"));
        StandInServer.Request r = server.await("/game/urlScheme/api/", 1000);
        // Expected path shape:
        // /game/urlScheme/api/<uuid>/<key>/331/<language>/com.partner.app/C42, where the last two
        // segments come from cid and code.
        assertEquals("/game/urlScheme/api/" + uuid + "/" + KeyHasher.computeKey(uuid) + "/331/"
                + Locale.getDefault().getLanguage() + "/com.partner.app/C42", r.path);
        assertEquals("Code C42 accepted for com.partner.app.", ShadowToast.getTextOfLatestToast());

        main.pause().newIntent(link("C43&ref=")).resume();   // as Android delivers a new intent; ref has no value
        // The code is read as C43, without the empty ref parameter that follows it.
        assertEquals("Code C43 accepted for com.partner.app.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onceOnlySendsHappenOnFirstStartOnly() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        launch(new Intent());
        // After the first start, the promotion request must carry the uuid and
        // MainActivity.macAddress. Marker preferences must be written, the default notification
        // channel created, and exactly one install-shortcut broadcast must target SplashActivity.
        List<StandInServer.Request> macs = server.requests("/api/deviceinfo/promotion");
        assertFalse(macs.isEmpty());
        assertEquals(uuid, macs.get(0).param("uuid"));
        assertEquals(MainActivity.macAddress, macs.get(0).param("macaddress"));
        assertEquals("sended", app.getSharedPreferences("Is_Send_Mac", 0).getString("Is_Send_Mac", null));
        assertEquals("OK", app.getSharedPreferences("AdjustSDK", 0).getString("install_tracking", null));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("default_channel_id"));
        List<Intent> shortcuts = shortcuts();
        assertEquals(1, shortcuts.size());
        Intent target = shortcuts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(SplashActivity.class.getName(), target.getComponent().getClassName());

        // A second start must add no promotion request and no second shortcut, because the markers
        // from the first start are found.
        launch(new Intent());
        assertEquals(macs.size(), server.requests("/api/deviceinfo/promotion").size());
        assertEquals(1, shortcuts().size());
    }

    @Test
    public void macAddressThatNeverComesIsGivenUpOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo noMac = ShadowWifiInfo.newInstance();
        // With no MAC in the connection info, AppUtils.getMacAddress has nothing to return.
        shadowOf(noMac).setMacAddress(null);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(noMac);
        // A one-element array lets the lambda write a result. "unset" tells a call that never
        // returned apart from one that returned null.
        String[] mac = {"unset"};
        // Run on its own daemon thread and joined for at most 20 seconds, so a poll that never
        // ends fails the assertion instead of hanging the test run.
        Thread poll = new Thread(() -> mac[0] = AppUtils.getMacAddress(app));
        poll.setDaemon(true);
        poll.start();
        poll.join(20_000);
        assertFalse("still polling", poll.isAlive());
        assertNull(mac[0]);
    }

    private static List<Intent> shortcuts() {
        List<Intent> found = new ArrayList<>();
        // Shortcut requests are the sent broadcasts whose action is the launcher's
        // INSTALL_SHORTCUT.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    @Test
    public void pageActionsReachTheirScreens() throws Exception {
        MainActivity main = launch(new Intent());
        ShadowActivity screen = shadowOf(main);
        String lang = Locale.getDefault().getLanguage();

        // The callback name cb comes from the URL. The script it loads passes an id made of uuid,
        // key, 331 and language.
        assertTrue(page(main, "game://action.nextPagePlus/cb/RViDUQ5kAhzg3MgsBFVOP9OX5Rav8rVm/HRJ50sMJ2EXT8ChZpJNHVMJ72Ghmgd7L"
                + "/N08JnesT3ea3BFlB258TKj0sDTmrQdaZ/wMRNto9K1FEN9lEB0zlPpTyKHW2EVqrl"));
        assertEquals("javascript:cb({id:'/" + uuid + "/" + KeyHasher.computeKey(uuid) + "/331/" + lang + "'})", loaded(main));

        // Everything after action.openurl/ becomes the data of the started activity.
        assertTrue(page(main, "game://action.openurl/https://www.example.org/news"));
        assertEquals(Uri.parse("https://www.example.org/news"), screen.getNextStartedActivity().getData());

        assertTrue(page(main, "game://action.playCardMovie/c0101.mp4"));
        Intent movie = screen.getNextStartedActivity();
        assertEquals(MovieCardActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals("c0101.mp4", movie.getStringExtra("FILENAME"));

        // Mail type 0 with user U123 builds an ACTION_SEND whose text names the user.
        assertTrue(page(main, "game://action.sendMail/0/U123"));
        Intent mail = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("User Name: U123"));

        // The partner package is not installed here, so the decoded redirect URL is opened rather
        // than the scheme.
        assertTrue(page(main, COLLABO + "package=com.partner.app&redirect=https%3A%2F%2Fpartner.example%2Fget&scheme=partner%3A%2F%2Fopen"));
        assertEquals(Uri.parse("https://partner.example/get"), screen.getNextStartedActivity().getData());

        // The offer action is consumed without starting any screen.
        assertTrue(page(main, "game://action.tapjoy/offer"));
        assertNull(screen.getNextStartedActivity());

        // The last path segment of a mypage/top URL, B77, is stored under SENDADJUST_USERID; the
        // return value is not checked.
        page(main, "https://game-server.example/game/mypage/top/a/b/c/d/B77");
        assertEquals("B77", main.getSharedPreferences("AdjustSDK", 0).getString("SENDADJUST_USERID", null));

        // The movie shows the video view. Clicking the button brings back the WebView and loads
        // the decoded nextPath, game/quest/top, on the game server.
        assertTrue(page(main, "game://action.playMovie/Odyssey?nextPath=game%2Fquest%2Ftop&playMovieType=Odyssey"));
        assertEquals(View.VISIBLE, main.findViewById(ViewIds.videoView).getVisibility());
        main.findViewById(ViewIds.buttonId).performClick();
        assertEquals(View.VISIBLE, main.webView.getVisibility());
        assertEquals("https://game-server.example/game/quest/top", loaded(main));
    }

    @Test
    public void pageBridgeGivesCachedThenDownloadedThenAssetImage() throws Exception {
        MainActivity main = launch(new Intent());
        // The bridge is registered under the name android. It is reached by reflection, with
        // access forced, because its class is not visible to this test.
        Object bridge = shadowOf(main.webView).getJavascriptInterface("android");
        Method get = bridge.getClass().getMethod("getBase64FromImage", String.class);
        get.setAccessible(true);

        // First source: a cached data URL in legend_contents_img_cash, keyed by the name without
        // its extension, so button.png looks up button.
        main.getSharedPreferences("legend_contents_img_cash", 0).edit().putString("button", "data:image/png;base64,QUJD").commit();
        assertEquals("data:image/png;base64,QUJD", get.invoke(bridge, "button.png"));

        byte[] effect = {1, 2, 3, 4};
        File ei = new File(main.getExternalFilesDir(null), "download/info/ei/effect_01_v2.gif");
        ei.getParentFile().mkdirs();
        Files.write(ei.toPath(), effect);
        // Second source: a downloaded file under download/info/ei, found through
        // legend_contents_ei, which maps effect_01 to effect_01_v2.gif. The bytes 1, 2, 3, 4 come
        // back as data:image/gif;base64,AQIDBA==.
        main.getSharedPreferences("legend_contents_ei", 0).edit().putString("effect_01", "effect_01_v2.gif").commit();
        assertEquals("data:image/gif;base64," + Base64.getEncoder().encodeToString(effect), get.invoke(bridge, "effect_01.gif"));

        // Last fallback: the bundled asset image/frame.png.
        byte[] asset = main.getAssets().open("image/frame.png").readAllBytes();
        assertEquals("data:image/png;base64," + Base64.getEncoder().encodeToString(asset), get.invoke(bridge, "frame.png"));
    }

    @Test
    public void callbackScriptOfNextPageAndItsFallbacks() {
        MainActivity main = launch(new Intent());
        // The page loaded whenever a callback cannot be built.
        String top = "https://game-server.example/game/userid/top/" + uuid + "/" + KeyHasher.computeKey(uuid) + "/331/"
                + Locale.getDefault().getLanguage();

        // A plain nextPage builds the id from 331 and the last segment only: go with x gives
        // {id:'/331/x'}.
        page(main, "game://action.nextPage/go/N08JnesT3ea3BFlB258TKj0sDTmrQdaZ/x");
        assertEquals("javascript:go({id:'/331/x'})", loaded(main));
        page(main, "game://action.nextPagePlus/broken");
        assertEquals(top, loaded(main));
        page(main, "game://action.nextPage/game://callbackMovePagelegend");
        assertEquals(top, loaded(main));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void kakinUrlGivesItemAndUser() throws Exception {
        // Only constructed, not set up; that is enough to call the private parseKakinUrl by
        // reflection.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        Method parse = MainActivity.class.getDeclaredMethod("parseKakinUrl", String.class);
        parse.setAccessible(true);
        // The ${...} wrappers are stripped, giving item jp.item01 and user u77.
        Map<String, String> map = (Map<String, String>) parse.invoke(main, "game://action.kakin/${jp.item01}/${u77}");
        assertEquals("jp.item01", map.get("item_id"));
        assertEquals("u77", map.get("user_id"));
        assertNull(parse.invoke(main, "https://game-server.example/game://action.kakin/a/b"));
    }

    @Test
    public void soundNamesMapToPlaceholdersOrDownloads() {
        // Worked mappings: theme gives music_006, event/07 gives event_07, effect/3000 gives
        // effect_1300 and effect/5100 gives effect_5000. Only effect_1300 counts as preloaded.
        assertEquals("music_006", AppUtils.resolveBgmFileName("theme"));
        assertEquals("music_005", AppUtils.resolveBgmFileName("gacha"));
        assertEquals("jingle/levelup", AppUtils.resolveBgmFileName("jingle/levelup"));
        assertEquals("event_07", AppUtils.resolveBgmFileName("event/07"));
        assertEquals("button_1", AppUtils.resolveSeFileName("button/1"));
        assertEquals("effect_1300", AppUtils.resolveSeFileName("effect/3000"));
        assertEquals("effect_5000", AppUtils.resolveSeFileName("effect/5100"));
        assertEquals("anime_gacha_1101", AppUtils.resolveSeFileName("anime_gacha/1101"));
        assertTrue(AppUtils.isPreloadedFile("effect_1300"));
        assertFalse(AppUtils.isPreloadedFile("effect_5000"));
    }

    @Test
    public void bgmAndSeObeyTheirSettings() throws Exception {
        // Every media source reports a 1000 ms duration with no preparation delay, and each
        // created player is recorded, so play attempts can be counted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity main = launch(new Intent());
        SharedPreferences bgm = main.getSharedPreferences("play_bgm_setting", 0);
        SharedPreferences se = main.getSharedPreferences("play_se_setting", 0);

        // With BGM off, quest still records music_001 as the last local file, but no player is
        // made.
        bgm.edit().putBoolean("is_play", false).commit();
        page(main, "game://action.playBGM/quest");
        assertEquals("music_001", bgm.getString("last_play_local_filename", null));
        assertTrue(players.isEmpty());

        bgm.edit().putBoolean("is_play", true).commit();
        // With BGM on and no download for event/07, the placeholder music_006 plays.
        page(main, "game://action.playBGM/event/07");
        assertEquals("music_006", main.playingFile);
        assertTrue(main.bgmPlayer.isPlaying());

        File song = new File(main.getExternalFilesDir(null), "download/info/e07.ogg");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), new byte[] {1});
        // Once legend_contents maps event_07 to e07.ogg and that file exists, the downloaded file
        // plays instead.
        main.getSharedPreferences("legend_contents", 0).edit().putString("event_07", "e07.ogg").commit();
        page(main, "game://action.playBGM/event/07");
        assertEquals(song.getPath(), main.playingFile);

        // With SE off, no player is made. With SE on, effect/5100 also makes none, since
        // effect_5000 is not preloaded. button/1 then plays the raw resource button_1.
        se.edit().putBoolean("is_play", false).commit();
        int made = players.size();
        page(main, "game://action.playSE/button/1");
        assertEquals(made, players.size());
        se.edit().putBoolean("is_play", true).commit();
        page(main, "game://action.playSE/effect/5100");
        assertEquals(made, players.size());
        page(main, "game://action.playSE/button/1");
        assertEquals(main.getResources().getIdentifier("button_1", "raw", main.getPackageName()),
                players.get(made).getSourceResId());
    }

    @Test
    public void collaboAndMailActionsCheckTheirParameters() throws Exception {
        MainActivity main = launch(new Intent());
        ShadowActivity screen = shadowOf(main);

        // A non-zero mail type, a mail URL with no user, a collabo URL without redirect and one
        // spelling schema instead of scheme are all consumed without starting anything.
        assertTrue(page(main, "game://action.sendMail/1/U123"));
        assertTrue(page(main, "game://action.sendMail/0"));
        assertTrue(page(main, COLLABO + "package=com.partner.app&scheme=partner%3A%2F%2Fopen"));
        assertTrue(page(main, COLLABO + "package=com.partner.app&redirect=x&schema=partner%3A%2F%2Fopen"));
        assertNull(screen.getNextStartedActivity());

        // Once the partner package is installed, the scheme URL is opened instead of the redirect,
        // in a new task.
        PackageInfo partner = new PackageInfo();
        partner.packageName = "com.partner.app";
        partner.applicationInfo = new ApplicationInfo();
        partner.applicationInfo.packageName = partner.packageName;
        shadowOf(main.getPackageManager()).installPackage(partner);
        assertTrue(page(main, COLLABO + "package=com.partner.app&redirect=https%3A%2F%2Fpartner.example%2Fget&scheme=partner%3A%2F%2Fopen"));
        Intent open = screen.getNextStartedActivity();
        assertEquals(Uri.parse("partner://open"), open.getData());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Collabo parameters follow the ? as a query string.
     */
    private static final String COLLABO = "game://action.urlSchemeCollabo?";

    private static String loaded(MainActivity main) {
        return shadowOf(main.webView).getLastLoadedUrl();
    }
}
