package app.signin2;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelFieldReader;

import com.google.android.gms.signin.internal.zag;

import java.util.ArrayList;

public final class AuthResultCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        int u = ParcelFieldReader.readEnd(parcel);
        ArrayList list = null;
        String str = null;
        while (parcel.dataPosition() < u) {
            int n = ParcelFieldReader.readHeader(parcel);
            switch (ParcelFieldReader.getFieldId(n)) {
                case 1:
                    list = ParcelFieldReader.readStringList(parcel, n);
                    break;
                case 2:
                    str = ParcelFieldReader.readString(parcel, n);
                    break;
                default:
                    ParcelFieldReader.skipField(parcel, n);
                    break;
            }
        }
        ParcelFieldReader.ensureAtEnd(parcel, u);
        return new zag(list, str);
    }

    public final Object[] newArray(int i) {
        return new zag[i];
    }
}
