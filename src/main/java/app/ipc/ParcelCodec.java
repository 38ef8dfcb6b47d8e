/*
 * Helpers for hand-written transaction code that reads arguments from a Parcel.
 */
package app.ipc;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads transaction arguments: a parcelable is an int flag (0 for null) followed by what its
 * creator reads.
 */
public final class ParcelCodec {
    private ParcelCodec() {
    }

    public static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        // A zero flag means the writer sent null, and no creator data follows.
        if (parcel.readInt() == 0) {
            return null;
        }
        return creator.createFromParcel(parcel);
    }

    /**
     * Call this after reading every argument. Leftover bytes mean the writer and reader disagree
     * on the layout.
     */
    public static void enforceNoDataAvail(Parcel parcel) {
        int unread = parcel.dataAvail();
        if (unread > 0) {
            throw new BadParcelableException("Parcel data not fully consumed, unread size: " + unread);
        }
    }
}
