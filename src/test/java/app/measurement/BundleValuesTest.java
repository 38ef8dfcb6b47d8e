/*
 * Checks that BundleValues writes one value under the "value" key and reads it back by the type
 * asked for, returning a default for a missing key and throwing when the stored type differs.
 */
package app.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Bundle;

import jp.co.soltavex.legend.android.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class BundleValuesTest {
    @Test
    public void putsAndGetsTypedValues() {
        Bundle bundle = new Bundle();
        BundleValues.putValue(bundle, 2.5d);
        assertEquals(2.5d, BundleValues.getValue(bundle, "value", Double.class, null));
        BundleValues.putValue(bundle, 7L);
        assertEquals(7L, BundleValues.getValue(bundle, "value", Long.class, null));
        // An int is stored as its text, so reading "value" as String gives "3", and the Long read
        // below fails because the bundle now holds a String.
        BundleValues.putValue(bundle, 3);
        assertEquals("3", BundleValues.getValue(bundle, "value", String.class, null));
        assertEquals("none", BundleValues.getValue(bundle, "missing", String.class, "none"));
        try {
            // The exception message names the key, the expected class and the class actually
            // found, and the test compares it in full.
            BundleValues.getValue(bundle, "value", Long.class, null);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Invalid conditional user property field type. 'value' expected [java.lang.Long] but was [java.lang.String]",
                    expected.getMessage());
        }
    }
}
