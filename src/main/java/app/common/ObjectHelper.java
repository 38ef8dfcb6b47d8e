/*
 * Helpers for equals and hashCode: equal treats two nulls as equal, and hash combines values the
 * way Arrays.hashCode does.
 */
package app.common;

import java.util.Arrays;

/**
 * Null-safe equality and hashing for equals and hashCode methods.
 */
public final class ObjectHelper {
    private ObjectHelper() {
    }

    public static boolean equal(Object a, Object b) {
        // a == b also covers the case where both are null. Otherwise a non-null a decides through
        // its own equals.
        return a == b || (a != null && a.equals(b));
    }

    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }
}
