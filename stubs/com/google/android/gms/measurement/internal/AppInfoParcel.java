/*
 * Stand-in for Play services' measurement app info (Play services are not served here): the
 * app's package name, parcelled as a string.
 */
package com.google.android.gms.measurement.internal;

import android.os.Parcel;
import android.os.Parcelable;

public final class AppInfoParcel implements Parcelable {
    public final String packageName;

    public AppInfoParcel(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(packageName);
    }

    public static final Parcelable.Creator<AppInfoParcel> CREATOR = new Parcelable.Creator<AppInfoParcel>() {
        @Override
        public AppInfoParcel createFromParcel(Parcel in) {
            return new AppInfoParcel(in.readString());
        }

        @Override
        public AppInfoParcel[] newArray(int size) {
            return new AppInfoParcel[size];
        }
    };
}
