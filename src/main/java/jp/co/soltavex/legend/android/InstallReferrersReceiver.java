/*
 * Passes one install-referrer broadcast to four receivers in a fixed order, after turning on a
 * StrictMode policy that logs every violation on the calling thread. Each hand-off sits in its own
 * try block, so an exception in one receiver is printed and the remaining receivers still run.
 */
package jp.co.soltavex.legend.android;

import app.referrer.AarkiReceiver;
import app.referrer.AppiaReceiver;
import app.referrer.MobPartnerReceiver;
import analytics.AnalyticsReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;

public class InstallReferrersReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

        // The policy applies to the thread running onReceive, the main thread for a manifest
        // receiver, and it stays in effect after this method returns.
        enableStrictMode();

        try {
            new MobPartnerReceiver().onReceive(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            new AnalyticsReceiver().onReceive(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            new AarkiReceiver().onReceive(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            new AppiaReceiver().onReceive(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * すべての違反を検出してログに出すStrictModeポリシーを設定
     */
    private void enableStrictMode() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build();
        // Violations are only logged, never turned into crashes.
        StrictMode.setThreadPolicy(policy);
    }

}
