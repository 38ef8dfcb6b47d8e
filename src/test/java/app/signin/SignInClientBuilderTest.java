/*
 * Checks that SignInClientBuilder accepts only a SignInConfig or null as its options argument,
 * that FallbackClientBuilder fails on every call, and that SignInConfig treats all instances as
 * equal.
 */
package app.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.common.ClientConfiguration;

import jp.co.soltavex.legend.android.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SignInClientBuilderTest {
    @Test
    public void buildsASignInClientFromSignInConfigOnly() {
        ClientConfiguration settings = new ClientConfiguration();
        assertTrue(new SignInClientBuilder().buildClient(null, null, settings, SignInConfig.DEFAULT, null, null) instanceof SignInClient);
        // Null options still yield a SignInClient.
        assertTrue(new SignInClientBuilder().buildClient(null, null, settings, null, null, null) instanceof SignInClient);
        try {
            // Any other options type fails with ClassCastException, which means the builder casts
            // the argument rather than checking it.
            new SignInClientBuilder().buildClient(null, null, settings, "options", null, null);
            fail();
        } catch (ClassCastException expected) {
        }
    }

    @Test(expected = NullPointerException.class)
    public void fallbackBuilderAlwaysThrows() {
        new FallbackClientBuilder().buildClient(null, null, new ClientConfiguration(), SignInConfig.DEFAULT, null, null);
    }

    @Test
    public void allSignInConfigsAreEqualWithOneHash() {
        // Every field here differs from the default's, yet equals and hashCode ignore them.
        // Because every SignInConfig shares one hash, a hash set can hold only one of them.
        // Equality still fails against a non-SignInConfig.
        SignInConfig other = new SignInConfig(true, true, "client", true, "example.com", "log", true, 1L, 2L, new SignInMarker());
        assertEquals(SignInConfig.DEFAULT, other);
        assertEquals(SignInConfig.DEFAULT.hashCode(), other.hashCode());
        assertNotEquals(SignInConfig.DEFAULT, "config");
    }
}
