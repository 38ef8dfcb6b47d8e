/*
 * Stand-in for Play services' measurement service type (Play services are not served here): the
 * service that app.analytics.AnalyticsBridge forwards to; the bridge's caller hands one in.
 */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

public interface r2_2 {
    /** Logs an event with its parameters. */
    void t(String origin, String name, Bundle params);

    /** Sets a user property; the flag says whether the call comes from the app itself. */
    void u(String origin, String name, Object value, boolean fromApp);
}
