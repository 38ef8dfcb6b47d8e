/*
 * Runs DownloadService end to end against a local server that serves files from a temporary
 * folder. Each manifest is a JSON list of files with MD5s. The service fetches files into
 * download/info under names equal to their MD5 and records each name-to-MD5 pair in
 * SharedPreferences per folder. It deletes files no longer listed, sets MainActivity.completeFlag
 * only when all three manifests succeed, and posts download stats. DownloadService.downloading and
 * MainActivity.completeFlag are static fields shared between the service, the activity and these
 * tests, so setUp resets them and awaitDownload polls them.
 */
package jp.co.soltavex.legend.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import app.referrer.ViewIds;
import app.util.AppUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import server.StandInServer;

/** The resource download that MainActivity binds, against the stand-in CDN. */
@RunWith(AppTestRunner.class)
public class DownloadServiceTest {
    @Rule
    public TemporaryFolder cdn = new TemporaryFolder();
    private StandInServer srv;
    private final Application app = RuntimeEnvironment.getApplication();
    private File info;

    @Before
    public void setUp() throws Exception {
        // The temporary folder is the server's file root, so files and manifests written there by
        // list and write are what the service downloads.
        srv = StandInServer.start(cdn.getRoot(), 60_000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // External storage must report mounted, or the download folder under getExternalFilesDir
        // is not usable.
        info = new File(app.getExternalFilesDir(null), "download/info");
        // Both flags are static, so each test starts them false rather than inheriting a previous
        // run's values.
        MainActivity.completeFlag = false;
        DownloadService.downloading = false;
    }

    @After
    public void tearDown() {
        srv.close();
    }

    @Test
    public void downloadsListedFilesDeletesOthersAndPostsStats() throws Exception {
        // Music files go straight under info, effect images under ei and loading images under li,
        // each stored under the MD5 that list returns.
        String bgm = list("1aedt/android/updateResources.json", "bgm", "music_009.ogg", "new bgm");
        String effect = list("1aedt/android/loc_image/updateImgResources.json", "ei", "effect_01.png", "new effect");
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/loading_bg.png").toPath());
        String loading = list("1aedt/android/loading_image/updateLoadingImgResources.json", "li", "load_01.png", png);
        // The file sits at the MD5-named path the preferences point to, but its bytes hash
        // differently, so the service must refetch it.
        write(new File(info, "ei/" + effect), "old effect");   // MD5 differs: fetched again
        app.getSharedPreferences("legend_contents_ei", Context.MODE_PRIVATE).edit().putString("effect_01", effect).commit();
        // A file in the folder that no manifest lists must be deleted by the run.
        write(new File(info, "music_000"), "no longer listed");

        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Routes MainActivity's bindService to this service's binder, so creating the activity
        // starts the download.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
        Robolectric.buildActivity(MainActivity.class).create();
        // The stats post goes to a path ending in this uuid, which lets the await below find it.
        MainActivity.uuid = srv.newUuid("h6");
        awaitDownload();

        assertTrue(MainActivity.completeFlag);
        assertEquals("new bgm", read(new File(info, bgm)));
        assertEquals("new effect", read(new File(info, "ei/" + effect)));
        assertArrayEquals(png, Files.readAllBytes(new File(info, "li/" + loading).toPath()));
        assertFalse(new File(info, "music_000").exists());
        assertEquals(bgm, app.getSharedPreferences("legend_contents", Context.MODE_PRIVATE).getString("music_009", null));
        assertEquals(loading, app.getSharedPreferences("legend_contents_li", Context.MODE_PRIVATE).getString("load_01", null));
        // Manifest requests must arrive over https even though the manifest entries themselves say
        // http.
        for (String manifest : new String[] {"updateResources.json", "updateImgResources.json", "updateLoadingImgResources.json"}) {
            assertTrue(manifest + " over https", srv.requests(manifest).get(0).https);
        }
        // The stats request is posted separately after the files, so it is awaited on its own.
        StandInServer.Request stats = srv.await("/api/movie/registdownloadInfo/" + MainActivity.uuid, 5000);
        assertNotNull(stats);
        assertEquals("1", stats.param("downloadKB"));

        // the next start shows the downloaded loading image
        ImageView splash = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(ViewIds.splash_image);
        // A second start reads the li preference and loads the downloaded image into the splash
        // view.
        assertNotNull(splash.getDrawable());
    }

    @Test
    public void missingManifestOrNameOutsideFolderLeavesCompleteFlagUnset() throws Exception {
        String bgm = list("1aedt/android/updateResources.json", "bgm", "music_009.ogg", "new bgm");
        list("1aedt/android/loc_image/updateImgResources.json", "ei", "effect_01.png", "new effect");
        // Files from the manifests that exist still arrive, but one missing manifest leaves the
        // run incomplete.
        runService();   // no loading-image manifest on the CDN
        assertFalse(MainActivity.completeFlag);
        assertEquals("new bgm", read(new File(info, bgm)));

        // The md5 "../x" would make the target li/../x, which resolves to info/x outside the li
        // folder, so the entry is refused and nothing is written there.
        write(new File(cdn.getRoot(), "1aedt/android/loading_image/updateLoadingImgResources.json"),
                "[{\"filePath\":\"cdn.example/li\",\"dataName\":\"x.png\",\"md5\":\"../x\",\"urlScheme\":\"http\"}]");
        write(new File(cdn.getRoot(), "li/x.png"), "outside");
        runService();
        assertFalse(MainActivity.completeFlag);
        assertFalse(new File(info, "x").exists());

        // the CDN's file is not the one its manifest lists
        String listed = list("1aedt/android/updateResources.json", "bgm", "music_009.ogg", "listed bgm");
        // The served bytes hash differently from the listed MD5, so the service must not save them
        // under the listed name.
        write(new File(cdn.getRoot(), "bgm/music_009.ogg"), "served bgm");
        runService();
        assertFalse(new File(info, listed).exists());
    }

    /** Puts a file and a one-entry manifest on the CDN; returns the file's MD5. */
    private String list(String manifest, String dir, String name, String content) throws Exception {
        return list(manifest, dir, name, content.getBytes());
    }

    /**
     * Writes the file under dir/name in the server root and a one-entry manifest whose filePath
     * ends in that dir. The MD5 comes from the same md5Hex that the service uses, so it matches
     * the name the service stores the file under.
     */
    private String list(String manifest, String dir, String name, byte[] content) throws Exception {
        write(new File(cdn.getRoot(), dir + "/" + name), content);
        String md5 = AppUtils.md5Hex(content);
        write(new File(cdn.getRoot(), manifest), "[{\"filePath\":\"cdn.example/" + dir + "\",\"dataName\":\"" + name
                + "\",\"md5\":\"" + md5 + "\",\"urlScheme\":\"http\"}]");
        return md5;
    }

    private void runService() throws Exception {
        Robolectric.buildService(DownloadService.class).create().get().startDownload(app, true);
        awaitDownload();
    }

    private static void awaitDownload() throws Exception {
        // The first pass always idles the looper, even if downloading is still false because work
        // has not started yet. After that the loop runs while downloading is true, at most 1000
        // times 20 ms. The final assert fails a run that never finished.
        for (int i = 0; i < 1000 && (i == 0 || DownloadService.downloading); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(DownloadService.downloading);
    }

    private static void write(File f, String s) throws Exception {
        write(f, s.getBytes());
    }

    private static void write(File f, byte[] content) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }
}
