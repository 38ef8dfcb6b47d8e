/*
 * Binder interface for a remote measurement service. Each method names the calling app, through an
 * AppInfoParcel or an app id string, and carries event, user property or conditional user property
 * parcels as payloads. Most methods declare RemoteException because the call crosses a process
 * boundary, and MeasurementServiceStub decodes incoming transactions onto these methods.
 */
package app.measurement;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.measurement.internal.AppInfoParcel;
import com.google.android.gms.measurement.internal.ConditionalUserPropertyParcel;
import com.google.android.gms.measurement.internal.EventParcel;
import com.google.android.gms.measurement.internal.UserPropertyParcel;

import java.util.List;

public interface MeasurementService extends IInterface {
    void addConditionalUserProperty(ConditionalUserPropertyParcel property, AppInfoParcel app) throws RemoteException;

    void beginSession(AppInfoParcel app) throws RemoteException;

    void endSession(AppInfoParcel app) throws RemoteException;

    void fetchAppInstanceId(AppInfoParcel app) throws RemoteException;

    /**
     * Returns the event serialized as bytes; the stub writes this array straight into the reply.
     */
    byte[] getEventBytes(EventParcel event, String id) throws RemoteException;

    /**
     * Looks up conditional user properties by app id, origin and name, while the ByName variant
     * names the app through an AppInfoParcel instead.
     */
    List getConditionalUserProperties(String appId, String origin, String name) throws RemoteException;

    List getConditionalUserPropertiesByName(String origin, String name, AppInfoParcel app) throws RemoteException;

    String getAppInstanceId(AppInfoParcel app) throws RemoteException;

    List getUserProperties(String origin, String name, boolean includeAll, AppInfoParcel app) throws RemoteException;

    /**
     * This method, logEventFor and removeConditionalUserProperty declare no RemoteException, so
     * their implementations cannot throw that checked exception.
     */
    List getUserPropertiesForApp(AppInfoParcel app, boolean includeAll);

    void logEvent(EventParcel event, AppInfoParcel app) throws RemoteException;

    void logEventFor(EventParcel event, String appId, String origin);

    void recordLogEvent(long time, String name, String origin, String appId) throws RemoteException;

    List queryUserProperties(String appId, String origin, String name, boolean includeAll) throws RemoteException;

    void removeConditionalUserProperty(ConditionalUserPropertyParcel property);

    void resetAnalyticsData(AppInfoParcel app) throws RemoteException;

    void setEventParameters(Bundle bundle, AppInfoParcel app) throws RemoteException;

    void setUserProperty(UserPropertyParcel property, AppInfoParcel app) throws RemoteException;
}
