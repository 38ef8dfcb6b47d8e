package codec;

import android.util.Base64;

/**
 * Base64 without line breaks (the text goes into data URIs).
 */
public class Base64Encoder {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
