/*
 * Verifies that AnalyticsBridge forwards logEvent and setUserProperty to its MeasurementClient.
 * Each call's name and arguments are recorded into one shared list.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.MeasurementClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.soltavex.legend.android.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AnalyticsBridgeTest {
    @Test
    public void forwardsToItsService() {
        // Calls are flattened in order, so the expected list also checks that logEvent came before
        // setUserProperty.
        final List<Object> calls = new ArrayList<>();
        AnalyticsBridge bridge = new AnalyticsBridge(new MeasurementClient() {
            @Override
            public void logEvent(String origin, String name, Bundle params) {
                calls.addAll(Arrays.asList("logEvent", origin, name, params));
            }

            @Override
            public void setUserProperty(String origin, String name, Object value, boolean fromApp) {
                calls.addAll(Arrays.asList("setUserProperty", origin, name, value, fromApp));
            }
        });
        Bundle params = new Bundle();
        bridge.logEvent("app", "purchase", params);
        bridge.setUserProperty("app", "level", 3L);
        // The trailing true shows that the bridge's setUserProperty passes fromApp as true; the
        // test's own call supplies no such argument.
        assertEquals(Arrays.asList("logEvent", "app", "purchase", params, "setUserProperty", "app", "level", 3L, true), calls);
        // Confirms that the caller's own Bundle object reached the client.
        assertSame(params, calls.get(3));
    }
}
