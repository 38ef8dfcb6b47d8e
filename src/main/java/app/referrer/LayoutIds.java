/*
 * Static table of layout resource ids kept as plain int fields.
 */
package app.referrer;

/**
 * Layout id values, held as non-final static ints.
 */
public abstract class LayoutIds {
    /**
     * Values are listed in ascending order and, as the fields are not final, are read at runtime
     * rather than inlined.
     */
    public static int cache_images = 2130903040;
    public static int itemLayout = 2131492895;
    public static int activity_movie_card = 2131492896;
    public static int dialogLayout = 2131492930;
    public static int activity_splash = 2131492934;
    public static int volume_popup = 2131492937;
    public static int activity_main = 2131492938;
    public static int loading = 2131492939;
}
