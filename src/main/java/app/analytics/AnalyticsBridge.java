package app.analytics;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.MeasurementClient;

/**
 * Forwards every call unchanged to the injected MeasurementClient instance; it adds no validation of its own.
 */
public class AnalyticsBridge {
    private final MeasurementClient measurementService;

    public AnalyticsBridge(MeasurementClient measurementService) {
        this.measurementService = measurementService;
    }

    public void logEvent(String origin, String name, Bundle params) {
        measurementService.logEvent(origin, name, params);
    }

    public void setUserProperty(String origin, String name, Object value) {
        // The fourth argument is always true for calls made through this bridge.
        measurementService.setUserProperty(origin, name, value, true);
    }
}
