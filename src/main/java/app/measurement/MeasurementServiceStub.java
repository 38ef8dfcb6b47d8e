/*
 * Receives Binder transactions for the measurement service and turns each one into a call on the
 * abstract MeasurementService methods that a subclass implements. dispatchTransaction switches on
 * the transaction code, reads the arguments from the data parcel in a fixed order, and calls the
 * method. It then writes a no-exception header and any result to the reply. The read order for
 * each code must match the order the caller wrote them, or every later argument shifts.
 */
package app.measurement;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.BinderStub;
import com.google.android.gms.internal.measurement.ParcelHelper;
import com.google.android.gms.measurement.internal.AppInfoParcel;
import com.google.android.gms.measurement.internal.ConditionalUserPropertyParcel;
import com.google.android.gms.measurement.internal.EventParcel;
import com.google.android.gms.measurement.internal.UserPropertyParcel;

import java.util.List;

public abstract class MeasurementServiceStub extends BinderStub implements MeasurementService {
    public MeasurementServiceStub() {
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }

    /**
     * Returns true when the code is recognised and the reply is filled, and false so the base
     * class can treat the transaction as unknown.
     */
    @Override // com.google.android.gms.internal.measurement.BinderStub
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        List list;
        // If a called method throws, writeNoException is never reached and the exception leaves
        // dispatchTransaction with the reply empty.
        switch (code) {
            case 1:
                // Arguments are read in call order, the EventParcel first and then the
                // AppInfoParcel, each through ParcelHelper.readTypedObject with that type's
                // CREATOR.
                logEvent(ParcelHelper.readTypedObject(data, EventParcel.CREATOR), ParcelHelper.readTypedObject(data, AppInfoParcel.CREATOR));
                reply.writeNoException();
                return true;
            case 2:
                setUserProperty(ParcelHelper.readTypedObject(data, UserPropertyParcel.CREATOR), ParcelHelper.readTypedObject(data, AppInfoParcel.CREATOR));
                reply.writeNoException();
                return true;
            case 4:
                beginSession(ParcelHelper.readTypedObject(data, AppInfoParcel.CREATOR));
                reply.writeNoException();
                return true;
            case 5:
                // Java evaluates arguments left to right, so the first readString becomes the
                // appId and the second the origin.
                logEventFor(ParcelHelper.readTypedObject(data, EventParcel.CREATOR), data.readString(), data.readString());
                reply.writeNoException();
                return true;
            case 6:
                fetchAppInstanceId(ParcelHelper.readTypedObject(data, AppInfoParcel.CREATOR));
                reply.writeNoException();
                return true;
            case 7:
                // The boolean follows the AppInfoParcel in the data, and the returned list goes
                // out with writeTypedList after the no-exception header.
                list = getUserPropertiesForApp(ParcelHelper.readTypedObject(data, AppInfoParcel.CREATOR), ParcelHelper.readBoolean(data));
                reply.writeNoException();
                reply.writeTypedList(list);
                return true;
            case 9:
                byte[] eventBytes = getEventBytes(ParcelHelper.readTypedObject(data, EventParcel.CREATOR), data.readString());
                reply.writeNoException();
                // writeByteArray writes a length before the bytes, so a null result still reaches
                // the caller as null.
                reply.writeByteArray(eventBytes);
                return true;
            case 10:
                // The long time comes first, then three strings taken as name, origin and appId in
                // that order.
                recordLogEvent(data.readLong(), data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                return true;
            case 11:
                String appInstanceId = getAppInstanceId(ParcelHelper.readTypedObject(data, AppInfoParcel.CREATOR));
                reply.writeNoException();
                reply.writeString(appInstanceId);
                return true;
            case 12:
                addConditionalUserProperty(ParcelHelper.readTypedObject(data, ConditionalUserPropertyParcel.CREATOR), ParcelHelper.readTypedObject(data, AppInfoParcel.CREATOR));
                reply.writeNoException();
                return true;
            case 13:
                removeConditionalUserProperty(ParcelHelper.readTypedObject(data, ConditionalUserPropertyParcel.CREATOR));
                reply.writeNoException();
                return true;
            case 14:
                // Here the order is two strings, the boolean, then the AppInfoParcel, while code
                // 15 reads three strings and puts the boolean last.
                list = getUserProperties(data.readString(), data.readString(), ParcelHelper.readBoolean(data), ParcelHelper.readTypedObject(data, AppInfoParcel.CREATOR));
                reply.writeNoException();
                reply.writeTypedList(list);
                return true;
            case 15:
                list = queryUserProperties(data.readString(), data.readString(), data.readString(), ParcelHelper.readBoolean(data));
                reply.writeNoException();
                reply.writeTypedList(list);
                return true;
            case 16:
                list = getConditionalUserPropertiesByName(data.readString(), data.readString(), ParcelHelper.readTypedObject(data, AppInfoParcel.CREATOR));
                reply.writeNoException();
                reply.writeTypedList(list);
                return true;
            case 17:
                list = getConditionalUserProperties(data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                reply.writeTypedList(list);
                return true;
            case 18:
                resetAnalyticsData(ParcelHelper.readTypedObject(data, AppInfoParcel.CREATOR));
                reply.writeNoException();
                return true;
            case 19:
                // The event parameters arrive as a typed Bundle read with Bundle.CREATOR, ahead of
                // the AppInfoParcel.
                setEventParameters(ParcelHelper.readTypedObject(data, Bundle.CREATOR), ParcelHelper.readTypedObject(data, AppInfoParcel.CREATOR));
                reply.writeNoException();
                return true;
            case 20:
                endSession(ParcelHelper.readTypedObject(data, AppInfoParcel.CREATOR));
                reply.writeNoException();
                return true;
            // Codes 3 and 8 have no case, so they land here with any other unknown code.
            default:
                return false;
        }
    }
}
