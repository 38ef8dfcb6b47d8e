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
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    // Callbacks other than 8 are not handled, but their arguments are still read from the parcel.
    @Override
    protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) {
        switch (i) {
            case 3: {
                ConnectionResult connectionResult = (ConnectionResult) ParcelCodec.readParcelable(parcel, ConnectionResult.CREATOR);
                zaa signInResult = (zaa) ParcelCodec.readParcelable(parcel, zaa.CREATOR);
                ParcelCodec.enforceNoDataAvail(parcel);
                break;
            }
            case 4: {
                Status status = (Status) ParcelCodec.readParcelable(parcel, Status.CREATOR);
                ParcelCodec.enforceNoDataAvail(parcel);
                break;
            }
            case 6: {
                Status status = (Status) ParcelCodec.readParcelable(parcel, Status.CREATOR);
                ParcelCodec.enforceNoDataAvail(parcel);
                break;
            }
            case 7: {
                Status status = (Status) ParcelCodec.readParcelable(parcel, Status.CREATOR);
                GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) ParcelCodec.readParcelable(parcel, GoogleSignInAccount.CREATOR);
                ParcelCodec.enforceNoDataAvail(parcel);
                break;
            }
            case 8: {
                zak accountResponse = (zak) ParcelCodec.readParcelable(parcel, zak.CREATOR);
                ParcelCodec.enforceNoDataAvail(parcel);
                onResolveAccount(accountResponse);
                break;
            }
            case 9: {
                zag authResult = (zag) ParcelCodec.readParcelable(parcel, zag.CREATOR);
                ParcelCodec.enforceNoDataAvail(parcel);
                break;
            }
            default:
                return false;
        }
        parcel2.writeNoException();
        return true;
    }
}
