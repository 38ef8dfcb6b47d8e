/*
 * Builds a safe-parcel byte layout by hand and checks that AuthResultCreator reads it into a zag.
 * The reader must find the object header, read fields 1 and 2 by id, skip an unknown field by its
 * declared size and stop exactly at the object's end. begin reserves a size slot and end
 * back-fills it, so they must be called in nested pairs like brackets.
 */
package app.signin2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.BadParcelableException;
import android.os.Parcel;

import com.google.android.gms.signin.internal.zag;

import java.util.Arrays;

import jp.co.soltavex.legend.android.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AuthResultCreatorTest {
    // A header with the size in the next int; returns where the size goes.
    private static int begin(Parcel parcel, int fieldId) {
        // The high 16 bits set to 0xFFFF mean that the size is in the next int. For field 1 the
        // header is 0xFFFF0001, followed by a zero placeholder.
        parcel.writeInt(0xFFFF0000 | fieldId);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /**
     * start is the position just after the size slot, so start - 4 is the slot itself. The size
     * written is the number of bytes since then, excluding both header ints.
     */
    private static void end(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    @Test
    public void safeParcelBecomesAuthResult() {
        Parcel parcel = Parcel.obtain();
        // The object header wraps every field; its size tells the reader where the object ends.
        int object = begin(parcel, 0x4F45);
        int field = begin(parcel, 1);
        parcel.writeStringList(Arrays.asList("email", "profile"));
        end(parcel, field);
        // Here the size is packed in the header itself, so 0x00080009 declares 8 bytes for field
        // 9, exactly the long written next. A wrong size would throw the reader off field 2.
        parcel.writeInt((8 << 16) | 9);    // unknown field 9, size 8 in the header
        parcel.writeLong(-1L);
        field = begin(parcel, 2);
        parcel.writeString("token");
        end(parcel, field);
        end(parcel, object);
        parcel.writeInt(1234);             // data after the object is not read
        parcel.setDataPosition(0);

        zag result = (zag) new AuthResultCreator().createFromParcel(parcel);
        assertEquals(Arrays.asList("email", "profile"), result.grantedScopes);
        assertEquals("token", result.token);
        // This read returns 1234 only if the creator left the position at the object's end.
        assertEquals(1234, parcel.readInt());
    }

    @Test
    public void parcelWithoutObjectHeaderIsRefused() {
        Parcel parcel = Parcel.obtain();
        // A field header of id 2 stands where the object header should be, and the creator refuses
        // it.
        end(parcel, begin(parcel, 2));
        parcel.setDataPosition(0);
        try {
            new AuthResultCreator().createFromParcel(parcel);
            fail();
        } catch (BadParcelableException expected) {
        }
    }
}
