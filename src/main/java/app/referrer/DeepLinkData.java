package app.referrer;

public class DeepLinkData {
    public String host;
    public String path;
    public String query;
    public String scheme;
    public String fragment;

    public String buildUrl() {
        return this.scheme + "://" + this.host + "/" + this.path;
    }
}
