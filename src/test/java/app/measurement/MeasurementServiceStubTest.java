/*
 * Drives MeasurementServiceStub through raw Binder transactions and checks how they are
 * dispatched. Each call carries the interface token and then marker-prefixed Parcelable arguments.
 * The stub checks the token, unmarshals the arguments, calls the matching abstract method on the
 * Service subclass and writes that method's result to the reply. The tests check three codes end
 * to end: 1 reaches logEvent, 7 reaches getUserPropertiesForApp and 11 reaches getAppInstanceId.
 * Separately, an unknown code is refused and a wrong token is rejected before any method runs.
 */
package app.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.measurement.internal.AppInfoParcel;
import com.google.android.gms.measurement.internal.ConditionalUserPropertyParcel;
import com.google.android.gms.measurement.internal.EventParcel;
import com.google.android.gms.measurement.internal.UserPropertyParcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.soltavex.legend.android.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class MeasurementServiceStubTest {
    private static final String DESCRIPTOR = "com.google.android.gms.measurement.internal.IMeasurementService";

    /** Records each call as its name and arguments. */
    static class Service extends MeasurementServiceStub {
        /**
         * Holds every call's name and arguments in one flat list, so index checks count across
         * calls. For example, logEvent adds four entries (0 to 3) and the next call's entries
         * start at 4.
         */
        final List<Object> calls = new ArrayList<>();

        /**
         * Returns a fresh one-element list of ("level", "3") so that list-returning methods give
         * the stub a reply to write.
         */
        private List record(Object... call) {
            calls.addAll(Arrays.asList(call));
            return new ArrayList<>(Arrays.asList(new UserPropertyParcel("level", "3")));
        }

        public void addConditionalUserProperty(ConditionalUserPropertyParcel p, AppInfoParcel a) { record("add", p, a); }
        public void beginSession(AppInfoParcel a) { record("begin", a); }
        public void endSession(AppInfoParcel a) { record("end", a); }
        public void fetchAppInstanceId(AppInfoParcel a) { record("fetch", a); }
        public byte[] getEventBytes(EventParcel e, String id) { record("bytes", e, id); return new byte[]{1}; }
        public List getConditionalUserProperties(String a, String o, String n) { return record("cond", a, o, n); }
        public List getConditionalUserPropertiesByName(String o, String n, AppInfoParcel a) { return record("condByName", o, n, a); }
        public String getAppInstanceId(AppInfoParcel a) { record("id", a); return "instance-" + a.packageName; }
        public List getUserProperties(String o, String n, boolean all, AppInfoParcel a) { return record("props", o, n, all, a); }
        public List getUserPropertiesForApp(AppInfoParcel a, boolean all) { return record("propsForApp", a, all); }
        public void logEvent(EventParcel e, AppInfoParcel a) { record("log", e.name, e.params.getString("item"), a.packageName); }
        public void logEventFor(EventParcel e, String a, String o) { record("logFor", e, a, o); }
        public void recordLogEvent(long t, String n, String o, String a) { record("record", t, n, o, a); }
        public List queryUserProperties(String a, String o, String n, boolean all) { return record("query", a, o, n, all); }
        public void removeConditionalUserProperty(ConditionalUserPropertyParcel p) { record("remove", p); }
        public void resetAnalyticsData(AppInfoParcel a) { record("reset", a); }
        public void setEventParameters(Bundle b, AppInfoParcel a) { record("params", b, a); }
        public void setUserProperty(UserPropertyParcel p, AppInfoParcel a) { record("set", p, a); }
    }

    /**
     * Writes the interface token, then a non-null marker 1 before each argument's own parcel form,
     * matching how the stub reads typed arguments.
     */
    private static Parcel request(String token, Parcelable... args) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(token);
        for (Parcelable arg : args) {
            data.writeInt(1);
            arg.writeToParcel(data, 0);
        }
        return data;
    }

    @Test
    public void transactionReachesItsMethodAndReplies() throws RemoteException {
        Service service = new Service();
        Bundle params = new Bundle();
        params.putString("item", "gem");
        Parcel reply = Parcel.obtain();
        // Code 1 is logEvent; the recorded name, the "item" param and the package show that the
        // event and its bundle survived unmarshalling.
        assertTrue(service.transact(1, request(DESCRIPTOR, new EventParcel("purchase", params), new AppInfoParcel("pkg")), reply, 0));
        reply.readException();
        assertEquals(Arrays.asList("log", "purchase", "gem", "pkg"), service.calls);

        reply = Parcel.obtain();
        Parcel data = request(DESCRIPTOR, new AppInfoParcel("pkg"));
        // This extra int is read as the boolean argument: 1 becomes true.
        data.writeInt(1);
        assertTrue(service.transact(7, data, reply, 0));
        reply.readException();
        // Index 6 is the third entry of the second call: "propsForApp" at 4, the AppInfoParcel at
        // 5 and the boolean at 6.
        assertEquals(true, service.calls.get(6));
        // The reply must begin with the no-exception header, which readException consumes, and
        // then hold the typed list built by record.
        assertEquals("3", reply.createTypedArrayList(UserPropertyParcel.CREATOR).get(0).value);

        reply = Parcel.obtain();
        // Code 11 returns a String, which the stub writes straight after the no-exception header.
        assertTrue(service.transact(11, request(DESCRIPTOR, new AppInfoParcel("pkg")), reply, 0));
        reply.readException();
        assertEquals("instance-pkg", reply.readString());
    }

    @Test
    public void unknownCodeAndWrongTokenAreRefused() throws RemoteException {
        Service service = new Service();
        // Code 3 has no method, so transact returns false instead of throwing.
        assertFalse(service.transact(3, request(DESCRIPTOR), Parcel.obtain(), 0));
        Parcel reply = Parcel.obtain();
        try {
            // The stub may either throw the SecurityException itself or write it into the reply
            // for readException to rethrow, and the try block covers both.
            service.transact(4, request("other.Interface", new AppInfoParcel("pkg")), reply, 0);
            reply.readException();
            fail();
        } catch (SecurityException expected) {
        }
        // Neither refused call reached a Service method.
        assertTrue(service.calls.isEmpty());
    }
}
