/*
 * Looks up the "google_app_id" string resource for a package, and finds the value paired with a
 * key in two parallel arrays.
 */
package app.measurement;

import android.content.Context;
import android.text.TextUtils;

import app.common.Preconditions;

public abstract class GoogleAppIdResolver {
    public static String getGoogleAppId(Context context, String ignored, String packageName) {
        Preconditions.checkNotNull(context);
        // A null or empty packageName falls back to the package that owns the bundled resources;
        // the second parameter is not read.
        return ResourceUtils.getStringResource("google_app_id", context.getResources(), TextUtils.isEmpty(packageName) ? ResourceUtils.getAppPackageName(context) : packageName);
    }

    public static String findMatchingValue(String key, String[] keys, String[] values) {
        Preconditions.checkNotNull(keys);
        Preconditions.checkNotNull(values);
        // Only the first min(keys, values) pairs are searched, so extra keys never match; a null
        // key matches a null entry, and no match gives null.
        int min = Math.min(keys.length, values.length);
        for (int i = 0; i < min; i++) {
            if ((key == null && keys[i] == null) || (key != null && key.equals(keys[i]))) {
                return values[i];
            }
        }
        return null;
    }
}
