/*
 * Contract for a measurement backend: identity getters for instance id, app name, version and app
 * id, plus the current time, event logging with an origin and a parameter bundle, and reading,
 * setting and deleting user and conditional user properties. Only method shapes are declared here,
 * and their behavior lives in implementations.
 */
package app.measurement;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface MeasurementInterface {
    abstract String getFirebaseInstanceId();

    abstract long getCurrentTimeMillis();

    abstract String getAppName();

    abstract String getAppVersion();

    abstract String getGmpAppId();

    abstract void logEvent(String origin, String name, Bundle parameters);

    abstract void deleteConditionalUserProperty(String packageName);

    abstract List getConditionalUserProperties(String origin, String conditionalUserPropertiesList);

    abstract void setDefaultEventParameters(Bundle parameters);

    abstract int getMaxUserProperties(String origin);

    abstract Map getUserProperties(String origin, String includeUserAttributeName, boolean userPropertiesList);

    abstract void setUserProperty(String origin, String includeUserAttributeName, Bundle userProperties);

    abstract void setMinimumSessionDuration(String millis);
}
