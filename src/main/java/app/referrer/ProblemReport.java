/*
 * Collects user, device, app and time details and turns them into the recipient, subject and body
 * of a support mail. collectInfo must run first: until then the fields are null and buildBody
 * writes them as the text null. A failed collection sets error, which isError reports, and leaves
 * unset fields as they were.
 */
package app.referrer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.util.Logger;

import java.util.Calendar;
import java.util.TimeZone;

public class ProblemReport {
    private String recipient;
    private String userName;
    private String deviceModel;
    private String appVersion;
    private String osVersion;
    private String dateTime;

    // 取得時の状態
    private boolean error;

    /**
     * True only when the last collectInfo call threw.
     */
    public boolean isError() {
        return error;
    }

    //-------------------------
    // メール本文の作成
    //-------------------------
    public String buildBody() {
        String body = "";
        body += "User Name: " + userName + "\n";
        body += "Device model: " + deviceModel + "\n";
        body += "App version: " + appVersion + "\n";
        body += "OS version: Android " + osVersion + "\n";
        body += "Date/time of problem: " + dateTime + "(PST)\n";
        body += "\n";
        body += "Please fill in the information below.\n\n";
        body += "Problem details:\n";
        return body;
    }


    //-------------------------
    // メールの件名
    //-------------------------
    public String getSubject() {
        return "LoC Inquiry";
    }


    //-------------------------
    // 送信先
    //-------------------------
    public String getRecipient() {
        return recipient;
    }

    //-------------------------
    // その他の情報取得
    //-------------------------
    public void collectInfo(Context context, String userName) {
        // パッケージ情報の取得
        PackageManager pm = context.getPackageManager();

        // 取得時の状態
        error = false;
        try {
            // 呼び出し時の日時
            Calendar c = Calendar.getInstance();
            // The calendar fields read below come out in Los Angeles local time.
            c.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));

            // バージョン
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            // データを取得
            recipient = "support@mail.example";
            this.userName = userName;
            deviceModel = Build.MODEL;
            appVersion = pi.versionName;
            osVersion = Build.VERSION.RELEASE;
            // Calendar.MONTH is zero-based, hence the +1: January's 0 prints as 01. The result has
            // the form yyyy/MM/dd HH:mm on a 24-hour clock.
            dateTime = String.format("%04d/%02d/%02d %02d:%02d",
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DATE),
                    c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE)
            );

            error = false;
        } catch (Exception e) {
            error = true;
            Logger.error("-MailInfoError-", "MailInfoError");
        }
    }
}
