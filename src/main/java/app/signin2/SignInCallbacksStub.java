/*
 * Receives sign-in callbacks over Binder. For each known transaction code, dispatchTransaction
 * decodes the arguments and checks that nothing is left in the parcel. For code 8 it passes the
 * decoded zak to the subclass's onResolveAccount, while every other handled code is decoded and
 * then dropped.
 */
package app.signin2;

import android.os.Parcel;

import app.ipc.BinderStub;
import app.ipc.ParcelCodec;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

public abstract class SignInCallbacksStub extends BinderStub implements SignInCallbacks {
    public SignInCallbacksStub() {
        // Passed to BinderStub as the interface descriptor for this callback.
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    // Callbacks other than 8 are not handled, but their arguments are still read from the parcel.
    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 3: {
                // Arguments are read in the order the sender wrote them; swapping these reads
                // would decode the wrong types.
                ConnectionResult connectionResult = ParcelCodec.readParcelable(data, ConnectionResult.CREATOR);
                zaa signInResult = ParcelCodec.readParcelable(data, zaa.CREATOR);
                // Checks that no data remains after the expected arguments.
                ParcelCodec.enforceNoDataAvail(data);
                break;
            }
            case 4: {
                Status status = ParcelCodec.readParcelable(data, Status.CREATOR);
                ParcelCodec.enforceNoDataAvail(data);
                break;
            }
            case 6: {
                Status status = ParcelCodec.readParcelable(data, Status.CREATOR);
                ParcelCodec.enforceNoDataAvail(data);
                break;
            }
            case 7: {
                Status status = ParcelCodec.readParcelable(data, Status.CREATOR);
                GoogleSignInAccount googleSignInAccount = ParcelCodec.readParcelable(data, GoogleSignInAccount.CREATOR);
                ParcelCodec.enforceNoDataAvail(data);
                break;
            }
            case 8: {
                zak accountResponse = ParcelCodec.readParcelable(data, zak.CREATOR);
                ParcelCodec.enforceNoDataAvail(data);
                // Called only after the parcel has been fully read and checked.
                onResolveAccount(accountResponse);
                break;
            }
            case 9: {
                zag authResult = (zag) ParcelCodec.readParcelable(data, zag.CREATOR);
                ParcelCodec.enforceNoDataAvail(data);
                break;
            }
            default:
                // Unknown codes return false without writing a reply.
                return false;
        }
        // Every handled code reports success to the caller, including those whose values are
        // discarded.
        reply.writeNoException();
        return true;
    }
}
