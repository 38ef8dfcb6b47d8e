/*
 * Stand-in for Play services' auth result (sign-in services are not served here): granted scopes
 * and a token, written in the SafeParcel layout that its creator, app.signin2.AuthResultCreator,
 * reads (object header 0x4F45, field 1 the list, field 2 the string; a null field is left out).
 */
package com.google.android.gms.signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import app.signin2.AuthResultCreator;

import java.util.List;

public final class zag implements Parcelable {
    public static final Parcelable.Creator CREATOR = new AuthResultCreator();

    public final List<String> grantedScopes;
    public final String token;

    public zag(List<String> grantedScopes, String token) {
        this.grantedScopes = grantedScopes;
        this.token = token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int object = begin(out, 0x4F45);
        if (grantedScopes != null) {
            int field = begin(out, 1);
            out.writeStringList(grantedScopes);
            end(out, field);
        }
        if (token != null) {
            int field = begin(out, 2);
            out.writeString(token);
            end(out, field);
        }
        end(out, object);
    }

    // Writes a header with the long size form and returns where the content starts.
    private static int begin(Parcel out, int fieldId) {
        out.writeInt(0xFFFF0000 | fieldId);
        out.writeInt(0);
        return out.dataPosition();
    }

    // Fills in the size of the content that started at start.
    private static void end(Parcel out, int start) {
        int end = out.dataPosition();
        out.setDataPosition(start - 4);
        out.writeInt(end - start);
        out.setDataPosition(end);
    }
}
