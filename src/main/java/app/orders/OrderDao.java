/*
 * Reads and updates rows of the orders table in the second database. Each method opens its own
 * DatabaseManager and closes it in a finally block, so nothing stays open between calls.
 * getIncompleteOrders returns rows whose completion_flg is 0 as InstallRecord objects.
 * markOrderCompleted sets that flag to 1 for one order_id inside a transaction. Both log failures
 * instead of throwing.
 */
package app.orders;

import app.database.DatabaseManager;
import app.referrer.InstallRecord;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteStatement;

public class OrderDao {
    private static final String LOG_TAG = UserDao.class.getSimpleName();

    /**
     * Order matters: index 3 builds the where clause, and the cursor reads columns by these
     * positions.
     */
    public static String[] COLUMNS = {
            "_id",
            "order_id",
            "product_id",
            "completion_flg"
    };

    /**
     * 未完了Orderをデータベースから取得
     * @return 未完了Order
     */
    public ArrayList getIncompleteOrders(Context context) {
        // Returns null, not an empty list, when no row matches or the query fails; a failure
        // partway through the loop returns the partly filled list.
        DatabaseManager dbm = null;
        Cursor c = null;
        ArrayList orders = null;

        try {
            dbm = new DatabaseManager(context, false, DatabaseManager.DbSelection.Second);

            String where = COLUMNS[3] + " = ? ";
            String[] whereArgs = new String[]{"0"};

            c = dbm.secondDb.query("orders", COLUMNS, where, whereArgs, null, null, null);

            if (c != null && c.getCount() > 0) {
                orders = new ArrayList<>();
                c.moveToFirst();

                for (int i = 0; i < c.getCount(); i++) {
                    InstallRecord record = new InstallRecord();

                    // _id, order_id, product_id and completion_flg land in id, name, value and
                    // count.
                    record.id = c.getInt(0);
                    record.name = c.getString(1);
                    record.value = c.getString(2);
                    record.count = c.getInt(3);
                    orders.add(record);
                    c.moveToNext();
                }
            }

        } catch (Exception exception) {
            Log.e(LOG_TAG, exception.getMessage(), exception);

        } finally {
            if (c != null) {
                c.close();
            }

            if (dbm != null) {
                dbm.close();
            }
        }

        return orders;
    }

    public void markOrderCompleted(Context context, String orderId) {
        DatabaseManager dbm = null;

        try {
            dbm = new DatabaseManager(context, true, DatabaseManager.DbSelection.Second);

            dbm.secondDb.beginTransaction();

            SQLiteStatement updateStmt = dbm.secondDb.compileStatement("update orders set completion_flg = ? where order_id = ?");

            // Binds 1 as the new flag; an order_id with no matching row updates nothing.
            updateStmt.bindLong(1, 1);
            updateStmt.bindString(2, orderId);
            updateStmt.execute();
            updateStmt.close();

            dbm.secondDb.setTransactionSuccessful();

        } catch (Exception exception) {
            Log.e(getClass().getName(), exception.getMessage());
            exception.printStackTrace();

        } finally {
            if (dbm != null) {
                // Reaching here without setTransactionSuccessful rolls the update back; the
                // inTransaction check skips endTransaction when beginTransaction never ran.
                if (dbm.secondDb.inTransaction()) {
                    dbm.secondDb.endTransaction();
                }
                dbm.close();
            }
        }
    }
}
