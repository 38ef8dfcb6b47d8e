/*
 * Checks that ImageCashService stores every asset named in the cache_images array as a base64 PNG
 * data URI in SharedPreferences, together with the version it cached for. A run with the same
 * stored version does nothing, and a different stored version triggers a full recache.
 */
package jp.co.soltavex.legend.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.referrer.LayoutIds;

import java.io.InputStream;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The array's asset images are kept as data URIs, once per app version. */
@RunWith(AppTestRunner.class)
public class ImageCashServiceTest {

    @Test
    public void cachesArrayImagesOncePerVersion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Keys are image names without ".png"; the "version" key holds the value the cache was
        // built for, here "6.2".
        SharedPreferences prefs = app.getSharedPreferences("legend_contents_img_cash", Context.MODE_PRIVATE);
        String[] images = app.getResources().getStringArray(LayoutIds.cache_images);
        runService();

        assertEquals("6.2", prefs.getString("version", null));
        for (String image : images) {
            try (InputStream in = app.getAssets().open("image/" + image)) {
                assertEquals("data:image/png;base64," + Base64.getEncoder().encodeToString(in.readAllBytes()),
                        prefs.getString(image.replace(".png", ""), null));
            }
        }

        // Removing one entry and running again shows whether the service checks entries or only
        // the version: the key stays missing, so only the version is checked.
        String key = images[0].replace(".png", "");
        prefs.edit().remove(key).commit();
        runService();
        assertFalse(prefs.contains(key));

        // A stale version makes the service rebuild everything, restoring the removed key and
        // writing "6.2" again.
        prefs.edit().putString("version", "6.1").commit();
        runService();
        assertEquals("6.2", prefs.getString("version", null));
        assertFalse(prefs.getString(key, "").isEmpty());
    }

    private static void runService() throws InterruptedException {
        ServiceController<ImageCashService> service = Robolectric.buildService(ImageCashService.class).create().startCommand(0, 1);
        // The service works off the calling thread and stops itself when done, so this polls
        // stopSelf for up to 500 times 10 ms instead of returning straight away.
        for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
    }
}
