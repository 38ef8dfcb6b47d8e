/*
 * Stand-in for Play services' measurement parcel helper (Play services are not served here): hands
 * on to the app's own app.ipc.ParcelCodec; a boolean is an int, non-zero for true.
 */
package com.google.android.gms.internal.measurement;

import android.os.Parcel;
import android.os.Parcelable;

import app.ipc.ParcelCodec;

public final class ParcelHelper {
    private ParcelHelper() {
    }

    public static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
        return ParcelCodec.readParcelable(parcel, creator);
    }

    public static boolean readBoolean(Parcel parcel) {
        return parcel.readInt() != 0;
    }
}
