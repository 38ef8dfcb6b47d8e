/*
 * Named int ids kept as public static fields. They are not final, so they are not compile-time
 * constants: code reads whatever value is current, and any class can reassign them.
 */
package app.referrer;

public abstract class StringIds {
    public static int stringId1 = 2131689477;
    public static int stringId2 = 2131689860;
    public static int host = 2131689861;
    public static int app_name = 2131689862;
    public static int alert_exit = 2131689863;
    public static int alert_yes = 2131689864;
    public static int alert_no = 2131689865;
    public static int alert_kakin_error = 2131689866;
    public static int common_dialog_title_error = 2131689867;
    public static int kakinTitle = 2131689868;
    public static int kakinMsg = 2131689869;
    public static int progress_wait = 2131689870;
    public static int retry = 2131689871;
    public static int sairo_error = 2131689872;
    public static int saiwait_error = 2131689873;
    public static int socket_timeout_message = 2131689874;
}
