package app.referrer;

/**
 * A single style id value, held as a non-final static int.
 */
public abstract class StyleIds {
    public static int styleId1 = 2131820547;
}
