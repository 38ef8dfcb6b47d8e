/*
 * Reads a single stored uuid record from two encrypted SQLite stores, the "original" and the
 * "second", and keeps the two stores in step. Each read opens one store, queries the "info" table,
 * takes the first row and closes the store again, then does the same for the other store. The
 * value from the original store takes precedence. Any non-empty uuid that is found is passed to
 * insertUuid, which writes it into both stores. A process-wide cache of the last written uuid lets
 * repeated reads skip that write.
 */
package app.orders;

import app.database.DatabaseManager;
import app.referrer.UserInfo;
import app.util.Logger;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import net.sqlcipher.Cursor;

public class UserDao {
    /**
     * Order matters: index 0 is read as the uuid and is also the ContentValues key for write-back,
     * and index 1 fills the second field of UserInfo.
     */
    public static String[] COLUMNS = new String[]{"info_1", "info_2"};
    private static final String TAG = "UserDao";
    /**
     * Static, so every instance in the process shares it. It is null until insertUuid first passes
     * its check, which means the first non-empty uuid is always written.
     */
    private static String cachedUuid = null;

    public UserInfo getUserInfo(Context context) {
            UserInfo userInfoFirst = null;
        UserInfo userInfoSecond = null;
        DatabaseManager databaseManagerOriginal = null;
        DatabaseManager databaseManagerSecond = null;
        UserInfo result = null;

        Logger.debug(TAG, ">> UserDao getUserInfo");
        Cursor cursor = null;

        try {
            // Each store is opened, queried and closed in its own try block, so an exception from
            // the original store is logged and the second store is still read.
            databaseManagerOriginal = new DatabaseManager(context, false, DatabaseManager.DbSelection.Original);
            if (!(databaseManagerOriginal.originalDb == null)) {
                cursor = databaseManagerOriginal.originalDb.query("info", COLUMNS, null, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    // Only the first row is used; any further rows in the table are ignored.
                    cursor.moveToFirst();
                    userInfoFirst = new UserInfo();
                    userInfoFirst.uuid = cursor.getString(0);
                    userInfoFirst.second = cursor.getString(1);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (databaseManagerOriginal != null) {
                databaseManagerOriginal.close();
            }
        }
        // Reset so that if opening or querying the second store throws before a new cursor is
        // assigned, the finally below does not close the first cursor again.
        cursor = null;
        try {
            databaseManagerSecond = new DatabaseManager(context, false, DatabaseManager.DbSelection.Second);
            if (!(databaseManagerSecond.secondDb == null)) {
                cursor = databaseManagerSecond.secondDb.query("info", COLUMNS, null, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    userInfoSecond = new UserInfo();
                    userInfoSecond.uuid = cursor.getString(0);
                    userInfoSecond.second = cursor.getString(1);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (databaseManagerSecond != null) {
                databaseManagerSecond.close();
            }
        }

        // The original store wins whenever it returns a row, even one whose uuid is null or empty.
        // In that case the second store's value is discarded and the check below skips the
        // write-back.
        if (userInfoFirst != null) {
            result = userInfoFirst;
        } else if (userInfoSecond != null) {
            result = userInfoSecond;
        }

        // Write-back goes to both stores, so a uuid that was found only in the second store is
        // copied into the original one, unless it matches cachedUuid.
        if ((result != null) && (result.uuid != null && !"".equals(result.uuid))) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMNS[0], result.uuid);
            insertUuid(context, contentValues);
        }

        return result;
    }

    /**
     * Same read pattern as getUserInfo but yields only the uuid column. An empty string from the
     * original store is non-null, so it is returned and the second store's value is ignored. The
     * emptiness check then skips the write-back.
     */
    public String getUuid(Context context) {
        DatabaseManager databaseManagerOriginal = null;
        DatabaseManager databaseManagerSecond = null;
        String result = null;

        Logger.debug(TAG, ">> UserDao getUuid");
        Cursor cursor = null;
        String uuidSecond = null;
        String uuidOriginal = null;

        try {
            databaseManagerOriginal = new DatabaseManager(context, false, DatabaseManager.DbSelection.Original);
            if (!(databaseManagerOriginal.originalDb == null)) {
                cursor = databaseManagerOriginal.originalDb.query("info", COLUMNS, null, null, null, null, null);
                if (cursor == null || cursor.getCount() <= 0) {
                    uuidOriginal = null;
                } else {
                    cursor.moveToFirst();
                    uuidOriginal = cursor.getString(0);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (databaseManagerOriginal != null) {
                databaseManagerOriginal.close();
                databaseManagerOriginal = null;
            }
        }

        cursor = null;
        try {
            databaseManagerSecond = new DatabaseManager(context, false, DatabaseManager.DbSelection.Second);
            if (!(databaseManagerSecond.secondDb == null)) {
                cursor = databaseManagerSecond.secondDb.query("info", COLUMNS, null, null, null, null, null);
                if (cursor == null || cursor.getCount() <= 0) {
                    uuidSecond = null;
                } else {
                    cursor.moveToFirst();
                    uuidSecond = cursor.getString(0);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (databaseManagerSecond != null) {
                databaseManagerSecond.close();
            }
        }

        Logger.debug(TAG, ">> UserDao get uuidOriginal: " + uuidOriginal);
        Logger.debug(TAG, ">> UserDao get uuidSecond: " + uuidSecond);

        if (uuidOriginal != null) {
            result = uuidOriginal;
        } else if (uuidSecond != null) {
            result = uuidSecond;
        }

        if ((result != null) && !"".equals(result)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMNS[0], result);
            insertUuid(context, contentValues);
        }
        return result;
    }

    public void insertUuid(Context context, ContentValues contentValues) {
        DatabaseManager databaseManagerOriginal = null;
        DatabaseManager databaseManagerSecond = null;

        // The check uses the COLUMNS[0] key, but the whole contentValues, including any other
        // keys, is what gets inserted.
        String newUuid = contentValues.getAsString(COLUMNS[0]);
        // Only write when there is a non-empty uuid that differs from the cached one
        if (!((cachedUuid == null && newUuid != null && !"".equals(newUuid)) || (cachedUuid != null && newUuid != null && (!"".equals(newUuid) && !cachedUuid.equals(newUuid))))) {
            // Example: with a cache of "abc", a new value of "abc", null or "" lands here and
            // nothing is written. A new value of "xyz" takes the else branch and writes to both
            // stores.
            Logger.debug(TAG, ">> UserDao insertUuid Skip!! : " + cachedUuid);
        } else {
            Logger.debug(TAG, ">> UserDao insertUuid : " + newUuid);

            try {
                // The original store is written before the second. Each write has its own try, so
                // a failure in one store still lets the other be attempted.
                databaseManagerOriginal = new DatabaseManager(context, true, DatabaseManager.DbSelection.Original);
                if (databaseManagerOriginal.originalDb != null) {
                    databaseManagerOriginal.originalDb.insert("info", null, contentValues);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                if (databaseManagerOriginal != null) {
                    databaseManagerOriginal.close();
                    databaseManagerOriginal = null;
                }
                Logger.debug(TAG, ">> UserDao insertUuid original: " + newUuid);
                // Assigned in finally, so it is updated even when the insert threw or the store
                // was null. Later calls with the same uuid then skip until a different value
                // arrives.
                cachedUuid = newUuid;
            }
            try {
                databaseManagerSecond = new DatabaseManager(context, true, DatabaseManager.DbSelection.Second);
                if (databaseManagerSecond.secondDb != null) {
                    databaseManagerSecond.secondDb.insert("info", null, contentValues);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                if (databaseManagerSecond != null) {
                    databaseManagerSecond.close();
                }
                Logger.debug(TAG, ">> UserDao insertUuid second: " + newUuid);
                // Assigned again after the second store. This leaves the same value the first
                // finally set.
                cachedUuid = newUuid;
            }
        }
    }

}
