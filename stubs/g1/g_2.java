// Stand-in for AndroidX's notification-channel helper (short name g_2.a): creates the
// framework's NotificationChannel.
package g1;

import android.app.NotificationChannel;

public class g_2 {

    public static NotificationChannel a(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
