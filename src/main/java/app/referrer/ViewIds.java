/*
 * Named int ids, one public static field per name, with no methods. Because the fields are not
 * final, they are not compile-time constants. They can't serve as switch case labels, readers get
 * the current value, and any class can reassign them at run time.
 */
package app.referrer;

public abstract class ViewIds {
    public static int titleId = 2131296326;
	public static int subtitleId = 2131296335;
	public static int iconId = 2131296336;
	public static int buttonId = 2131296353;
	public static int labelId = 2131296379;
	public static int hintId = 2131296380;
	public static int messageId = 2131296381;
	public static int headerId = 2131296385;
	public static int footerId = 2131296419;
	public static int summaryId = 2131296431;
	public static int menuId = 2131296472;
	public static int video = 2131296473;
	public static int flipper = 2131296474;
	public static int listId = 2131296479;
	public static int rowId = 2131296481;
	public static int splash_image = 2131296482;
	public static int progress = 2131296483;
	public static int webview = 2131296484;
	public static int videoView = 2131296485;
	public static int volumeseek = 2131296486;
	public static int checkbox_bgm = 2131296487;
	public static int checkbox_se = 2131296488;
	public static int brightnessseek = 2131296489;
}
