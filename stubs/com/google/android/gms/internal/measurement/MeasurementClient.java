/*
 * Stand-in for Play services' measurement service type (Play services are not served here): the
 * service that app.analytics.AnalyticsBridge forwards to; the bridge's caller hands one in.
 */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

public interface MeasurementClient {
    /** Logs an event with its parameters. */
    void logEvent(String origin, String name, Bundle params);

    /** Sets a user property; the flag says whether the call comes from the app itself. */
    void setUserProperty(String origin, String name, Object value, boolean fromApp);
}
