/*
 * Describes how to turn an input into an Intent to launch and how to turn the returned result code
 * and Intent into an output.
 */
package app.activityresult;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityResultContract<I, O> {
    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);
    
    public SynchronousResult<O> getSynchronousResult(Context context, I i) {
        return null;
    }
    
    public static abstract class SynchronousResult<T> {
        public abstract T getValue();
    }
}
