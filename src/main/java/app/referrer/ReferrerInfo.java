/*
 * Plain holder for a link's scheme, name, path, md5 and error message, with no behavior.
 */
package app.referrer;

public class ReferrerInfo {
    public String urlScheme;
    public String dataName;
    public String filePath;
    public String md5;
    public String errorMessage;
}
