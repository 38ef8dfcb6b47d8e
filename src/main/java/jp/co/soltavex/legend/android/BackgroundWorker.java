/*
 * Records a purchase in the orders table of the second database, on a new background thread. Only
 * the PURCHASED state leads to a row. The purchase token is stored as order_id with completion_flg
 * 0, and developerPayload and billing go unused. Each insert opens its own DatabaseManager and
 * closes it afterwards.
 */
package jp.co.soltavex.legend.android;

import android.content.ContentValues;
import android.content.Context;

import app.database.DatabaseManager;

public abstract class BackgroundWorker {

    /**
     * バックグラウンドスレッドを起動し、同期ブロックを実行する
     */
    public static void startWorker(final Context context, final BillingConstants.PurchaseState purchaseState, final String developerPayload, final String buyItemId,
                                   long billing, final String purchaseToken) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Locking on the class object makes workers started here open and write the
                // database one after another, even when several purchases arrive together.
                synchronized (BackgroundWorker.class) {
                    // 購入済みの注文を未完了として記録する (order id, product id)
                    if (purchaseState != BillingConstants.PurchaseState.PURCHASED) {
                        return;
                    }
                    DatabaseManager dbm = new DatabaseManager(context, true, DatabaseManager.DbSelection.Second);
                    try {
                        ContentValues values = new ContentValues();
                        values.put("order_id", purchaseToken);
                        values.put("product_id", buyItemId);
                        values.put("completion_flg", 0);
                        dbm.secondDb.insert("orders", null, values);
                    } finally {
                        // The finally block closes the manager even when insert throws.
                        dbm.close();
                    }
                }
            }
        }).start();
    }
}
