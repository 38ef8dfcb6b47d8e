package app.referrer;

/**
 * Layout id values, held as non-final static ints.
 */
public abstract class LayoutIds2 {
    public static int itemLayout = 2131492895;
    public static int rowLayout = 2131492896;
    public static int dialogLayout = 2131492930;
    public static int headerLayout = 2131492934;
    public static int footerLayout = 2131492937;
    public static int activity_main = 2131492938;
    public static int loading = 2131492939;
}
