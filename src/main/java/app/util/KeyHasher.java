/*
 * Derives the server key as the SHA-256 hex digest of the uuid, which is 64 lowercase characters.
 */
package app.util;

/**
 * The key the game server checks beside a uuid.
 */
public class KeyHasher {

    /** The SHA-256 hex digest of the uuid; a null uuid counts as empty. */
    public static String computeKey(String uuid) {
        return HashUtils.hash(uuid, "SHA-256");
    }
}
