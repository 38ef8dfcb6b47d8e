/*
 * Holds two resource id values as mutable static int fields.
 */
package app.referrer;

public abstract class AttrIds {
    public static int fade_in = 2130771992;
    public static int fade_out = 2130771993;
}
