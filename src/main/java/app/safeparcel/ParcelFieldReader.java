/*
 * Reads parcels in the SafeParcel layout. A caller first gets the object's end from readEnd. It
 * then loops over field headers, dispatching on getFieldId to readString, readStringList or
 * skipField, and finally calls ensureAtEnd with that end. Each field reader consumes the size
 * first and then leaves the position just past the field.
 */
package app.safeparcel;

import android.os.BadParcelableException;
import android.os.Parcel;

import java.util.ArrayList;

/**
 * Reads the SafeParcel layout: an object header (field id 0x4F45) and its size, then fields, each an
 * int header with the field id in the low 16 bits and the size in the high 16 bits, or 0xFFFF
 * there and the size in the next int.
 */
public final class ParcelFieldReader {
    private static final int OBJECT_HEADER = 0x4F45;

    private ParcelFieldReader() {
    }

    public static int readHeader(Parcel parcel) {
        return parcel.readInt();
    }

    public static int getFieldId(int header) {
        return header & 0xFFFF;
    }

    private static int readSize(Parcel parcel, int header) {
        // When the high half is 0xFFFF, the size follows as the next int. Otherwise the high half
        // is the size: for example, header 0x00080002 is field 2 with 8 bytes.
        return (header & 0xFFFF0000) != 0xFFFF0000 ? (header >>> 16) & 0xFFFF : parcel.readInt();
    }

    /** Reads the object header and returns the position where the object ends. */
    public static int readEnd(Parcel parcel) {
        int header = readHeader(parcel);
        int size = readSize(parcel, header);
        // start is taken after the size has been read, so end is counted from the first field.
        int start = parcel.dataPosition();
        if (getFieldId(header) != OBJECT_HEADER) {
            throw new BadParcelableException("Expected object header. Got 0x" + Integer.toHexString(header));
        }
        int end = start + size;
        // end < start catches int overflow from a huge size. end past dataSize would point beyond
        // the parcel.
        if (end < start || end > parcel.dataSize()) {
            throw new BadParcelableException("Size read is invalid start=" + start + " end=" + end);
        }
        return end;
    }

    public static String readString(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        int position = parcel.dataPosition();
        // A zero-size field reads as null, and the position is already past it.
        if (size == 0) {
            return null;
        }
        String value = parcel.readString();
        // Jumping to position + size keeps the reader on the next field, whatever readString
        // consumed.
        parcel.setDataPosition(position + size);
        return value;
    }

    public static ArrayList<String> readStringList(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        int position = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        ArrayList<String> value = parcel.createStringArrayList();
        parcel.setDataPosition(position + size);
        return value;
    }

    public static void skipField(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    public static void ensureAtEnd(Parcel parcel, int end) {
        // Fails whenever fields were read to a position other than the object's declared end.
        if (parcel.dataPosition() != end) {
            throw new BadParcelableException("Overread allowed size end=" + end);
        }
    }
}
