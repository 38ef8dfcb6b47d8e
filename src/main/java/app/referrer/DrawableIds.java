package app.referrer;

public abstract class DrawableIds {
    public static int drawableIconSmall = 2131230829;
    public static int drawableIconLarge = 2131230846;
    public static int ic_stat_flame = 2131230847;
}
