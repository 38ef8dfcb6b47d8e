/*
 * Turns a string into a lowercase hex digest, using any MessageDigest algorithm.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of strings, as lower-case hex.
 */
public class HashUtils {

    /** The hex digest of the UTF-8 bytes of text (null counts as empty) by the named algorithm. */
    public static String hash(String text, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] bytes = digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xff makes the byte unsigned, so each byte gives exactly two digits; for
                // example, -1 becomes ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name surfaces as an unchecked exception whose message is that
            // name.
            throw new IllegalArgumentException(algorithm, e);
        }
    }
}
