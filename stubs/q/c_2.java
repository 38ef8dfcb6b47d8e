// Stand-in for AndroidX's ContextCompat.checkSelfPermission (short name c_2.a): hands on to
// Context.
package q;

import android.content.Context;
import android.os.Process;

public class c_2 {

    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
