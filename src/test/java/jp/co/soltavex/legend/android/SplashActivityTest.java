/*
 * Drives SplashActivity under Robolectric with a StandInServer serving a temporary folder. The
 * first case lists this device in android/terminal_list.json and waits for "OK" under device_chk.
 * It then ends the intro and opening videos by hand and expects MainActivity to start and the
 * splash to finish. The second case finds no server and expects a toast and a finishing splash.
 * endVideo and waitFor are static and are also used by UserLoaderTest.
 */
package jp.co.soltavex.legend.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.widget.VideoView;

import app.referrer.ViewIds;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The splash checks the terminal list at the CDN, plays its intros, then starts MainActivity. */
@RunWith(AppTestRunner.class)
public class SplashActivityTest {
    @Rule public TemporaryFolder cdn = new TemporaryFolder();
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) server.close();
    }

    @Test
    public void listedDeviceIsMarkedOkAndTheIntrosLeadToMain() throws Exception {
        File list = new File(cdn.newFolder("android"), "terminal_list.json");
        // Only the second entry matches Build.DEVICE and Build.MODEL, so the check has to look
        // past a non-matching entry.
        Files.writeString(list.toPath(), "[{\"device\":\"other\",\"model\":\"x\"},{\"device\":\"" + Build.DEVICE
                + "\",\"model\":\"" + Build.MODEL + "\"}]");
        server = StandInServer.start(cdn.getRoot(), 60_000);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> "OK".equals(splash.getSharedPreferences("terminal_chk", 0).getString("device_chk", null)));

        // Advances the main clock 4.5 s before the video URI is read; the case needs every post
        // delayed up to then to have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        VideoView video = splash.findViewById(ViewIds.video);
        String intro = shadowOf(video).getVideoURIString();
        // The part after the last '/' is parsed as a resource id, and its entry name must match
        // loc00 to loc04, so any of five intros passes.
        int introId = Integer.parseInt(intro.substring(intro.lastIndexOf('/') + 1));
        assertTrue(splash.getResources().getResourceEntryName(introId).matches("loc0[0-4]"));
        endVideo(video);
        String opening = shadowOf(video).getVideoURIString();
        assertEquals("opening02", splash.getResources().getResourceEntryName(
                Integer.parseInt(opening.substring(opening.lastIndexOf('/') + 1))));
        endVideo(video);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void unreachableListEndsTheSplash() throws Exception {
        StandInServer.start(cdn.getRoot(), 60_000).close();   // no stand-in of this JVM answers now
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to connect to server.", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    /** The host's part when a video has played to its end. */
    static void endVideo(VideoView video) {
        MediaPlayer player = new MediaPlayer();
        shadowOf(player).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        shadowOf(video).getOnCompletionListener().onCompletion(player);
    }

    /** Runs the main looper until the background work has posted its result. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Sleeps before each idle so background threads get time to post. It gives up after 200
        // rounds, about 10 s, and the final assert then fails without a message.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
