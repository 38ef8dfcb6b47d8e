/*
 * Static helpers that store one value in a Bundle under the key "value" by its runtime type, and
 * read a named entry back while checking its type.
 */
package app.measurement;

import android.os.Bundle;

public abstract class BundleValues {

    public static void putValue(Bundle bundle, Object value) {
        // Only Double and Long keep their type; any other object, Integer or Boolean included, is
        // stored as its toString(), and a null value throws NullPointerException there.
        if (value instanceof Double) {
            bundle.putDouble("value", (Double) value);
        } else if (value instanceof Long) {
            bundle.putLong("value", (Long) value);
        } else {
            bundle.putString("value", value.toString());
        }
    }

    public static Object getValue(Bundle bundle, String name, Class<?> clazz, Object defaultValue) {
        Object stored = bundle.get(name);
        if (stored == null) {
            return defaultValue;
        }
        // Subclasses match too: asking for Number.class accepts a stored Long, while asking for
        // String.class with a stored Long throws.
        if (clazz.isAssignableFrom(stored.getClass())) {
            return stored;
        }
        throw new IllegalStateException(String.format("Invalid conditional user property field type. '%s' expected [%s] but was [%s]", name, clazz.getCanonicalName(), stored.getClass().getCanonicalName()));
    }
}
