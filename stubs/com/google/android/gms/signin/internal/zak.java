/*
 * Stand-in for Play services' account-resolution answer (sign-in services are not served here):
 * the connection result of the request, parcelled as ConnectionResult parcels itself.
 */
package com.google.android.gms.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;

public final class zak implements Parcelable {
    public final ConnectionResult connectionResult;

    public zak(ConnectionResult connectionResult) {
        this.connectionResult = connectionResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        connectionResult.writeToParcel(out, flags);
    }

    public static final Parcelable.Creator<zak> CREATOR = new Parcelable.Creator<zak>() {
        @Override
        public zak createFromParcel(Parcel in) {
            return new zak(ConnectionResult.CREATOR.createFromParcel(in));
        }

        @Override
        public zak[] newArray(int size) {
            return new zak[size];
        }
    };
}
