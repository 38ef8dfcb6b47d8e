/*
 * Checks BootActivity's gate on READ_PHONE_STATE. With the permission granted, creating the
 * activity forwards to SplashActivity and finishes. Without it, the activity requests the
 * permission, and a denial shows a toast and opens the app's settings page for a result.
 */
package jp.co.soltavex.legend.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The boot gate on READ_PHONE_STATE. */
@RunWith(AppTestRunner.class)
public class BootActivityTest {
    private static final String PHONE_STATE = "android.permission.READ_PHONE_STATE";

    @Test
    public void grantedPermissionStartsSplash() {
        Application app = RuntimeEnvironment.getApplication();
        // The grant must precede create, because BootActivity decides during onCreate whether to
        // forward or to ask.
        shadowOf(app).grantPermissions(PHONE_STATE);
        BootActivity boot = Robolectric.buildActivity(BootActivity.class).create().get();

        // The forward happens inside create, and finishing keeps the boot screen off the back
        // stack.
        assertEquals(SplashActivity.class.getName(), shadowOf(boot).getNextStartedActivity().getComponent().getClassName());
        assertTrue(boot.isFinishing());
    }

    @Test
    public void refusedPermissionShowsToastAndAppSettings() {
        BootActivity boot = Robolectric.buildActivity(BootActivity.class).create().get();
        // With nothing granted, create issues a request whose code and permission list are
        // replayed below as the system's answer.
        ShadowActivity.PermissionsRequest request = shadowOf(boot).getLastRequestedPermission();
        assertEquals(PHONE_STATE, request.requestedPermissions[0]);

        // Feeds the denial back through the activity's own callback, as the system would after the
        // dialog.
        boot.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("このゲームを遊ぶには許可が必要です。", ShadowToast.getTextOfLatestToast());
        // The settings screen is started for a result, and its data URI is "package:" plus this
        // app's package name, so it opens this app's details page.
        Intent settings = shadowOf(boot).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + boot.getPackageName(), settings.getDataString());
    }
}
