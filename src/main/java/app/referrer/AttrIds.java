package app.referrer;

public abstract class AttrIds {
    public static int attrPrimary = 2130771992;
    public static int attrSecondary = 2130771993;
}
