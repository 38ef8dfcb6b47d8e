// Stand-in for AndroidX's PermissionChecker.checkSelfPermission (short name d_2.b): hands on
// to Context.
package q;

import android.content.Context;

public class d_2 {

    public static int b(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
