/*
 * Static table of drawable resource ids, read by field name.
 */
package app.referrer;

/**
 * Drawable id values, held as non-final static ints. The numbered fields are declared in ascending
 * id order.
 */
public abstract class DrawableIds {
    public static int drawableIconSmall = 2131230829;
    public static int drawableIconLarge = 2131230846;
    public static int ic_stat_flame = 2131230847;
    /**
     * Because the fields are not final, the compiler does not inline them, so callers see the
     * current value at runtime.
     */
    public static int iconDrawable = 2131623963;
    public static int backgroundDrawable = 2131623964;
    public static int drawable3 = 2131623985;
    public static int drawable4 = 2131623988;
    public static int drawable5 = 2131623990;
    public static int drawable6 = 2131623991;
    public static int drawable7 = 2131623992;
    public static int drawable8 = 2131623993;
    public static int drawable9 = 2131623994;
    public static int drawable10 = 2131623995;
    public static int drawable11 = 2131623996;
    public static int drawable12 = 2131623997;
    public static int drawable13 = 2131624016;
    public static int drawable14 = 2131624021;
}
