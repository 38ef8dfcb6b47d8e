/*
 * Checks MovieCardActivity against a StandInServer rooted at a temporary CDN folder. The folder
 * holds card_01.mp4 and a JSON list naming it with its MD5, plus a second entry whose name leads
 * out of the movie folder. A local copy whose MD5 differs is replaced by a download shown with a
 * ProgressDialog, while a matching copy plays with no request. A name missing from the list or
 * leaving the folder makes the activity finish. A touch on the video ends it with result code 999.
 */
package jp.co.soltavex.legend.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.VideoView;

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
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/** The card movie, checked against the stand-in CDN's list, downloaded and played. */
@RunWith(AppTestRunner.class)
public class MovieCardActivityTest {
    @Rule
    public TemporaryFolder cdn = new TemporaryFolder();
    private StandInServer srv;
    private final Application app = RuntimeEnvironment.getApplication();
    private File movies;

    @Before
    public void setUp() throws Exception {
        // Files written under the temporary root are what the server serves.
        srv = StandInServer.start(cdn.getRoot(), 60_000);
        movies = new File(app.getExternalFilesDir(null), "download/info/mi");   // MainActivity makes it
        movies.mkdirs();
        write(new File(cdn.getRoot(), "movie/card_01.mp4"), "card movie");
        // The first entry's md5 is computed from the served text "card movie", so a local copy
        // holding that text counts as current.
        write(new File(cdn.getRoot(), "1aedt/audio/card_movie/updateCardMovieResources.json"),
                "[{\"filePath\":\"cdn.example/movie\",\"dataName\":\"card_01.mp4\",\"md5\":\""
                        + AppUtils.md5Hex("card movie".getBytes()) + "\",\"urlScheme\":\"http\"},"
                        + "{\"filePath\":\"cdn.example/movie\",\"dataName\":\"../secret.mp4\",\"md5\":\"0\",\"urlScheme\":\"http\"}]");
    }

    @After
    public void tearDown() {
        srv.close();
    }

    @Test
    public void downloadsChangedMovieWithProgressPlaysItAndTouchReturns999() throws Exception {
        // "old movie" has a different MD5, so a download must replace it.
        write(new File(movies, "card_01.mp4"), "old movie");
        Activity activity = open("card_01.mp4");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The dialog was shown for the download and is dismissed by the time the video has its
        // path.
        assertFalse(progress.isShowing());
        assertEquals("card movie", new String(Files.readAllBytes(new File(movies, "card_01.mp4").toPath())));

        VideoView video = activity.findViewById(ViewIds.video);
        assertEquals(new File(movies, "card_01.mp4").getPath(), shadowOf(video).getVideoPath());
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (1, 1) is enough to end playback.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(999, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameMd5PlaysWithoutDownloadAndUnknownOrOutsideNamesEnd() throws Exception {
        write(new File(movies, "card_01.mp4"), "card movie");
        Activity activity = open("card_01.mp4");
        assertEquals(new File(movies, "card_01.mp4").getPath(), shadowOf((VideoView) activity.findViewById(ViewIds.video)).getVideoPath());
        // No request naming card_01.mp4 is recorded when the local copy already matches.
        assertTrue(srv.requests("card_01.mp4").isEmpty());

        assertTrue(open("card_02.mp4").isFinishing());
        assertTrue(open("../secret.mp4").isFinishing());
        assertTrue(srv.requests("secret.mp4").isEmpty());   // listed, but outside the movie folder
    }

    /** Starts the activity as MainActivity's playCardMovie does and waits for its tasks. */
    private Activity open(String fileName) throws Exception {
        Intent intent = new Intent(app, MovieCardActivity.class).putExtra("FILENAME", fileName);
        Activity activity = Robolectric.buildActivity(MovieCardActivity.class, intent).setup().get();
        // Polls up to 250 times at 20 ms, about five seconds, idling the main looper each time,
        // until the activity finishes or the video gets a path; either one marks the end of its
        // background work.
        for (int i = 0; i < 250 && !activity.isFinishing() && shadowOf(activity.<VideoView>findViewById(ViewIds.video)).getVideoPath() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity;
    }

    private static void write(File f, String s) throws Exception {
        // Parent folders are made first, so nested paths can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes());
    }
}
