package app.referrer;

public class ReferrerInfo {
    public String scheme;
    public String host;
    public String path;
    public String query;
    public String fragment;
}
