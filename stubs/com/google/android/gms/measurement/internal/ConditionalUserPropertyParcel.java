/*
 * Stand-in for Play services' conditional user property (Play services are not served here): the
 * owning package and the property, parcelled as a string and the property's own fields.
 */
package com.google.android.gms.measurement.internal;

import android.os.Parcel;
import android.os.Parcelable;

public final class ConditionalUserPropertyParcel implements Parcelable {
    public final String packageName;
    public final UserPropertyParcel property;

    public ConditionalUserPropertyParcel(String packageName, UserPropertyParcel property) {
        this.packageName = packageName;
        this.property = property;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(packageName);
        property.writeToParcel(out, flags);
    }

    public static final Parcelable.Creator<ConditionalUserPropertyParcel> CREATOR = new Parcelable.Creator<ConditionalUserPropertyParcel>() {
        @Override
        public ConditionalUserPropertyParcel createFromParcel(Parcel in) {
            return new ConditionalUserPropertyParcel(in.readString(), UserPropertyParcel.CREATOR.createFromParcel(in));
        }

        @Override
        public ConditionalUserPropertyParcel[] newArray(int size) {
            return new ConditionalUserPropertyParcel[size];
        }
    };
}
