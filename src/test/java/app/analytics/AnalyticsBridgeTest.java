package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.r2_2;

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
        final List<Object> calls = new ArrayList<>();
        AnalyticsBridge bridge = new AnalyticsBridge(new r2_2() {
            @Override
            public void t(String origin, String name, Bundle params) {
                calls.addAll(Arrays.asList("t", origin, name, params));
            }

            @Override
            public void u(String origin, String name, Object value, boolean fromApp) {
                calls.addAll(Arrays.asList("u", origin, name, value, fromApp));
            }
        });
        Bundle params = new Bundle();
        bridge.logEvent("app", "purchase", params);
        bridge.setUserProperty("app", "level", 3L);
        assertEquals(Arrays.asList("t", "app", "purchase", params, "u", "app", "level", 3L, true), calls);
        assertSame(params, calls.get(3));
    }
}
