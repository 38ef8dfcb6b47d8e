package app.referrer;

/**
 * Style id values, held as non-final static ints.
 */
public abstract class StyleIds {
    public static int styleId1 = 2131820547;
    public static int LoadingTheme = 2131820548;
    public static int popupWindowAnimation = 2131820549;
}
