/*
 * Resolves string resources by name at runtime, defaulting to the package that owns the app's
 * bundled resources.
 */
package app.measurement;

import android.content.Context;
import android.content.res.Resources;

import app.res.AppResourceIds;

public abstract class ResourceUtils {
    // Package that owns the bundled resources; falls back to the app's own package.
    public static String getAppPackageName(Context context) {
        try {
            return context.getResources().getResourcePackageName(AppResourceIds.resourceId);
        } catch (Resources.NotFoundException e) {
            return context.getPackageName();
        }
    }

    public static final String getStringResource(String key, Resources resources, String packageName) {
        // getIdentifier returns 0 when no string of that name exists in the package, so null means
        // not defined; a lookup error on a found id also yields null.
        int identifier = resources.getIdentifier(key, "string", packageName);
        if (identifier == 0) {
            return null;
        }
        try {
            return resources.getString(identifier);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
