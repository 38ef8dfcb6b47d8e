/*
 * Stand-in for a support-library helper (the support library is not served here): FallbackClientBuilder
 * hands it the options object it was given; it hands the object back.
 */
package android.support.v4.media.session;

public final class b_2 {
    private b_2() {
    }

    public static Object a(Object object) {
        return object;
    }
}
