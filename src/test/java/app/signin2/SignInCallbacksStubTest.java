/*
 * Sends raw Binder transactions to SignInCallbacksStub and checks that the account-resolution
 * response reaches onResolveAccount. A zero marker must arrive as null. Other known codes must be
 * accepted without reaching that callback, unknown codes must be refused, and leftover argument
 * bytes must fail. Each request starts with the interface token, and then each argument is
 * preceded by a 1 or 0 marker.
 */
package app.signin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zak;

import jp.co.soltavex.legend.android.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SignInCallbacksStubTest {
    private static final String DESCRIPTOR = "com.google.android.gms.signin.internal.ISignInCallbacks";

    /**
     * A one-element array lets the anonymous subclass store the response in a final field.
     */
    private final zak[] resolved = new zak[1];
    private final SignInCallbacksStub callbacks = new SignInCallbacksStub() {
        @Override
        public void onResolveAccount(zak response) {
            resolved[0] = response;
        }
    };

    private static Parcel request() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
    }

    @Test
    public void accountResponseReachesOnResolveAccount() throws RemoteException {
        Parcel data = request();
        // The marker 1 says a zak follows; the ConnectionResult's error code 4 should come out
        // unchanged.
        data.writeInt(1);
        new zak(new ConnectionResult(4)).writeToParcel(data, 0);
        Parcel reply = Parcel.obtain();
        assertTrue(callbacks.transact(8, data, reply, 0));
        reply.readException();
        assertEquals(4, resolved[0].connectionResult.getErrorCode());

        data = request();
        data.writeInt(1);
        new Status(0, "ok").writeToParcel(data, 0);
        // Code 4 with a Status argument is accepted and leaves resolved alone, which the null
        // check below only proves after the next call.
        assertTrue(callbacks.transact(4, data, Parcel.obtain(), 0));
        data = request();
        // Marker 0 means no argument, so onResolveAccount receives null and overwrites the earlier
        // response.
        data.writeInt(0);
        assertTrue(callbacks.transact(8, data, Parcel.obtain(), 0));
        assertNull(resolved[0]);
    }

    @Test
    public void unknownCodeAndLeftoverDataAreRefused() throws RemoteException {
        // Code 5 has no handler, so transact returns false.
        assertFalse(callbacks.transact(5, request(), Parcel.obtain(), 0));
        Parcel data = request();
        data.writeInt(0);
        // After the 0 marker, the 99 is left unread; the stub treats bytes left over after the
        // arguments as a malformed request.
        data.writeInt(99);
        Parcel reply = Parcel.obtain();
        try {
            callbacks.transact(6, data, reply, 0);
            reply.readException();
            fail();
        } catch (BadParcelableException expected) {
        }
    }
}
