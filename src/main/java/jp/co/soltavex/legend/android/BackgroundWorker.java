package jp.co.soltavex.legend.android;

import android.content.Context;

public abstract class BackgroundWorker {

    /**
     * バックグラウンドスレッドを起動し、同期ブロックを実行する
     */
    public static void startWorker(final Context context, final BillingConstants.PurchaseState purchaseState, final String developerPayload, final String buyItemId,
                                   long billing, final String purchaseToken) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (BackgroundWorker.class) {

                }
            }
        }).start();
    }
}
