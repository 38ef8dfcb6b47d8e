/*
 * Checks how GoogleAppIdResolver finds an app's Google app id: from the app's own resources when
 * no package is named, and null for a package that is not installed. It also checks the lookup
 * across parallel key and value arrays.
 */
package app.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import jp.co.soltavex.legend.android.AppTestRunner;
import jp.co.soltavex.legend.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class GoogleAppIdResolverTest {
    @Test
    public void readsTheAppsGoogleAppId() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("jp.co.soltavex.legend.android", ResourceUtils.getAppPackageName(context));
        assertEquals(context.getString(R.string.google_app_id), GoogleAppIdResolver.getGoogleAppId(context, null, null));
        // A package name with nothing behind it yields null rather than an exception.
        assertNull(GoogleAppIdResolver.getGoogleAppId(context, null, "no.such.package"));
    }

    @Test
    public void findsTheValueAtTheMatchingKey() {
        String[] keys = {"a", null, "c"};
        String[] values = {"1", "2"};
        // Keys and values pair by index, so a null key matches a null lookup. "c" sits at index 2
        // while values has length 2, so it gets null instead of an out-of-bounds error.
        assertEquals("1", GoogleAppIdResolver.findMatchingValue("a", keys, values));
        assertEquals("2", GoogleAppIdResolver.findMatchingValue(null, keys, values));
        assertNull(GoogleAppIdResolver.findMatchingValue("c", keys, values));
    }
}
