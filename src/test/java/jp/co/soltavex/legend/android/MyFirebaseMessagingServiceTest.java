/*
 * Delivers messages to the app's messaging service as Firebase would, by resolving the one service
 * the manifest registers for MESSAGING_EVENT and starting it with the intent, then inspects the
 * posted notifications. A notification message uses its title and body, and a data message uses
 * the app name and its body. Each new one replaces the last, so one notification stays shown, and
 * a message with neither leaves it in place. Launching MainActivity must send the current token to
 * the server under the user's uuid, and a NEW_TOKEN intent is logged under tag FCM.
 * MainActivity.uuid is static and is reset after each test.
 */
package jp.co.soltavex.legend.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import server.StandInServer;

/** A pushed message shows a notification that opens the splash and replaces the last one. */
@RunWith(AppTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private StandInServer server;

    @After
    public void stopServer() {
        MainActivity.uuid = null;
        // Only the token test starts a server, so the others leave it null.
        if (server != null) {
            server.close();
        }
    }

    /** Starts the one service the manifest gives MESSAGING_EVENT with the intent, as Firebase does. */
    private static void deliver(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Limited to this app's package, and exactly one match is required, so a second
        // registration for the action fails the test.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(1, found.size());
        // The class is loaded by the name the manifest gives, not referenced directly.
        Class<? extends Service> service = Class.forName(found.get(0).serviceInfo.name).asSubclass(Service.class);
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private static void deliver(Bundle extras) throws Exception {
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(extras));
    }

    @Test
    public void notificationAndDataMessagesShowOneNotificationOpeningSplash() throws Exception {
        Bundle notificationMessage = new Bundle();
        notificationMessage.putString("from", "sender");
        notificationMessage.putString("collapse_key", "jp.co.soltavex.legend.android");
        // The gcm.n.title and gcm.n.body extras carry the title and body that must appear on the
        // posted notification.
        notificationMessage.putString("gcm.n.title", "Event");
        notificationMessage.putString("gcm.n.body", "A raid begins");
        deliver(notificationMessage);

        ShadowNotificationManager nm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        assertEquals(1, nm.size());
        // The first message is posted under id 1 and opens SplashActivity.
        Notification first = nm.getNotification(1);
        assertEquals("Event", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A raid begins", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());

        Bundle dataMessage = new Bundle();
        dataMessage.putString("body", "Gacha updated");
        deliver(dataMessage);

        // The count stays at 1 because id 1 was cancelled when id 2 was posted.
        assertEquals(1, nm.size());
        assertNull(nm.getNotification(1));
        Notification second = nm.getNotification(2);
        assertEquals(RuntimeEnvironment.getApplication().getString(app.referrer.StringIds.app_name),
                second.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Gacha updated", second.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SplashActivity.class.getName(), shadowOf(second.contentIntent).getSavedIntent().getComponent().getClassName());

        // Only a sender and a message type, with no title or body, so nothing new is posted and id
        // 2 stays shown.
        Bundle emptyMessage = new Bundle();
        emptyMessage.putString("from", "sender");
        emptyMessage.putString("message_type", "gcm");
        deliver(emptyMessage);
        assertEquals(1, nm.size());
        assertNotNull(nm.getNotification(2));
    }

    @Test
    public void mainActivityRegistersTheTokenWithTheGameServer() throws Exception {
        server = StandInServer.start(Files.createTempDirectory("cdn").toFile(), 60_000);
        // Set before the activity starts, so the registration request carries this uuid.
        MainActivity.uuid = server.newUuid("hint");

        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class),
                Robolectric.buildService(DownloadService.class).create().get().onBind(null));
        Robolectric.buildActivity(MainActivity.class).setup();

        // Waits up to ten seconds for the registration, then compares the token the server stored
        // for the uuid with the one FirebaseMessaging returns.
        assertNotNull(server.await("/api/uuid/modifierandroid/", 10_000));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), server.fcmToken(MainActivity.uuid));
    }

    @Test
    public void newTokenIsLoggedByTheMessagingService() throws Exception {
        // A NEW_TOKEN intent carrying the token t1, delivered through the same manifest lookup.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t1"));
        assertTrue(ShadowLog.getLogsForTag("FCM").stream().anyMatch(log -> log.msg.contains("FCM TOKEN RegistrationId received")));
    }
}
