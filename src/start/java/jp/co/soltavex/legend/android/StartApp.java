/*
 * Drives a full app launch inside Robolectric. It writes a terminal list naming the running Build
 * device and model into a temporary CDN directory and starts the server on it. It then walks
 * BootActivity, SplashActivity and MainActivity in turn, granting the permission, idling the main
 * looper and ending videos. Each activity is built from the intent the previous one started, and
 * the DownloadService binding is supplied by hand. Progress is printed through say.
 */
package jp.co.soltavex.legend.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.VideoView;

import app.referrer.ViewIds;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.StandInServer;

/**
 * The start command (not a test): runs the app in Robolectric, its host, from BootActivity
 * against the stand-in servers, doing only what Android and a user would do, and prints each
 * screen reached, the uuid the game server gave and the URL the WebView loads.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        File cdn = Files.createTempDirectory("cdn").toFile();
        new File(cdn, "android").mkdirs();
        // The list names exactly the Build.DEVICE and Build.MODEL of this run.
        Files.writeString(new File(cdn, "android/terminal_list.json").toPath(),
                "[{\"device\":\"" + Build.DEVICE + "\",\"model\":\"" + Build.MODEL + "\"}]");
        try (StandInServer server = StandInServer.start(cdn, 120_000)) {
            BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
            say("screen: BootActivity");
            // the user grants READ_PHONE_STATE in the system dialog
            ShadowActivity.PermissionsRequest ask = shadowOf(boot).getLastRequestedPermission();
            shadowOf(boot.getApplication()).grantPermissions(ask.requestedPermissions);
            boot.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            say("READ_PHONE_STATE granted");

            // SplashActivity is built from the intent BootActivity started.
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                    shadowOf(boot).getNextStartedActivity()).setup().get();
            say("screen: SplashActivity");
            // Polls up to 100 times, 50 ms apart (about 5 s), letting main-looper tasks run until
            // device_chk is stored in terminal_chk.
            for (int i = 0; i < 100 && splash.getSharedPreferences("terminal_chk", 0).getString("device_chk", null) == null; i++) {
                Thread.sleep(50);
                idle(Duration.ZERO);
            }
            say("device " + Build.DEVICE + "/" + Build.MODEL + " checked: "
                    + splash.getSharedPreferences("terminal_chk", 0).getString("device_chk", null));
            // Advances main-looper time by 4500 ms before the video view is read.
            idle(Duration.ofMillis(3500 + 1000));
            VideoView video = splash.findViewById(ViewIds.video);
            say("intro video: " + shadowOf(video).getVideoURIString());
            endVideo(video);
            idle(Duration.ofMillis(1000));
            say("opening video: " + shadowOf(video).getVideoURIString());
            // Once the second video has ended, the next intent SplashActivity started is used to
            // build MainActivity.
            endVideo(video);

            Intent main = shadowOf(splash).getNextStartedActivity();
            // The service is created by hand and its binder registered, so bindService calls for
            // that component receive it.
            DownloadService download = Robolectric.setupService(DownloadService.class);
            shadowOf(splash.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(splash, DownloadService.class), download.onBind(main));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
            say("screen: MainActivity");
            // 500 ms of looper time lets MainActivity's startup run before uuid and the WebView
            // URL are read.
            idle(Duration.ofMillis(500));
            say("uuid from the game server: " + MainActivity.uuid);
            WebView web = activity.findViewById(ViewIds.webview);
            say("WebView loads: " + shadowOf(web).getLastLoadedUrl());
            // Waits up to 5 s for each of the two uuid calls, so the printed request list includes
            // them.
            server.await("/api/uuid/registerandroid", 5_000);
            server.await("/api/uuid/modifierandroid", 5_000);
            for (StandInServer.Request r : server.requests()) {
                say("requested: " + r);
            }
        }
        say("done");
    }

    /** The host's part when a video has played to its end. */
    private static void endVideo(VideoView video) {
        // The listener gets a new MediaPlayer set to PLAYBACK_COMPLETED, the state a player is in
        // after playing to its end.
        MediaPlayer player = new MediaPlayer();
        ShadowMediaPlayer shadow = shadowOf(player);
        shadow.setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        shadowOf(video).getOnCompletionListener().onCompletion(player);
    }

    private static void idle(Duration time) {
        // Runs main-looper tasks as its clock moves forward by time; Duration.ZERO runs only what
        // is already due.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
