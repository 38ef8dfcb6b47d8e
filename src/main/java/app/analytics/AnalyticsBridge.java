package app.analytics;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.r2_2;

/**
 * Forwards every call unchanged to the injected r2_2 instance; it adds no validation of its own.
 */
public class AnalyticsBridge {
    private final r2_2 measurementService;

    public AnalyticsBridge(r2_2 measurementService) {
        this.measurementService = measurementService;
    }

    public void logEvent(String origin, String name, Bundle params) {
        measurementService.t(origin, name, params);
    }

    public void setUserProperty(String origin, String name, Object value) {
        // The fourth argument is always true for calls made through this bridge.
        measurementService.u(origin, name, value, true);
    }
}
