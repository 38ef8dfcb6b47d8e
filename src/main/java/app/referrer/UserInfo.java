/*
 * Plain mutable holder with public fields only; it has no behaviour.
 */
package app.referrer;

/**
 * A user as the info table and the game server's uuid answer hold it.
 */
public class UserInfo {
    /** Column info_1: the uuid. */
    public String uuid;
    /** Column info_2. */
    public String second;
    public int id;
    public int status;
    public String udid;
    public String hint;
    public String renewDate;
    public String message;
    public int code;
}
