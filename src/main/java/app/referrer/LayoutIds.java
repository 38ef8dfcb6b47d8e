package app.referrer;

public abstract class LayoutIds {
    public static int layoutMain = 2130903040;
}
