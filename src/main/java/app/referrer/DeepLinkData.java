/*
 * Plain holder for the parts of a link, with an md5 and an error message.
 */
package app.referrer;

public class DeepLinkData {
    public String filePath;
    public String dataName;
    public String md5;
    public String urlScheme;
    public String errorMessage;

    public String buildUrl() {
        return this.urlScheme + "://" + this.filePath + "/" + this.dataName;
    }
}
