package app.referrer;

/**
 * String id values, held as non-final static ints.
 */
public abstract class StringIds {
    public static int stringId1 = 2131689477;
    public static int stringId2 = 2131689860;
}
