// Stand-in for AndroidX's ActivityCompat by its short names: h() asks whether to show a
// permission rationale, g() requests permissions, b_2 receives the result. Hands on to Activity.
package p;

import android.app.Activity;

public class c_2 {

    public interface b_2 {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static boolean h(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void g(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
