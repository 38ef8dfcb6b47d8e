/*
 * Rebuilds a zag from a parcel written in the field-tagged layout read by ParcelFieldReader. Field
 * 1 holds the granted scope list and field 2 the token, and any other field id is skipped.
 */
package app.signin2;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelFieldReader;

import com.google.android.gms.signin.internal.zag;

import java.util.ArrayList;

public final class AuthResultCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelFieldReader.readEnd(parcel);
        ArrayList grantedScopes = null;
        String token = null;
        // Fields may come in any order or be missing, in which case that value stays null; readEnd
        // marks where this object's data stops.
        while (parcel.dataPosition() < end) {
            int header = ParcelFieldReader.readHeader(parcel);
            switch (ParcelFieldReader.getFieldId(header)) {
                case 1:
                    grantedScopes = ParcelFieldReader.readStringList(parcel, header);
                    break;
                case 2:
                    token = ParcelFieldReader.readString(parcel, header);
                    break;
                default:
                    ParcelFieldReader.skipField(parcel, header);
                    break;
            }
        }
        ParcelFieldReader.ensureAtEnd(parcel, end);
        return new zag(grantedScopes, token);
    }

    public final Object[] newArray(int size) {
        return new zag[size];
    }
}
