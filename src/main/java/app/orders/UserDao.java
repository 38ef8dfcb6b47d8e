package app.orders;

import app.database.DatabaseManager;
import app.referrer.UserInfo;
import app.util.Logger;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import net.sqlcipher.Cursor;

/**
 * Reads and writes the "info" table kept in two databases, Original and Second. Reads prefer
 * Original, and any non-empty value found is written back to both.
 */
public class UserDao {
    public static String[] COLUMNS = new String[]{"info_1", "info_2"};
    private static final String TAG = "UserDao";
    /**
     * Shared by all UserDao instances in the process. It starts null, so the first non-empty value
     * always reaches the write path.
     */
    private static String cachedUuid = null;

    /**
     * Returns the first row of "info" from Original, else from Second. Returns null when neither
     * has a row or both reads fail.
     */
    public UserInfo getUserInfo(Context context) {
            UserInfo userInfoFirst = null;
        UserInfo userInfoSecond = null;
        DatabaseManager databaseManagerOriginal = null;
        DatabaseManager databaseManagerSecond = null;
        UserInfo result = null;

        Logger.debug(TAG, ">> UserDao getUserInfo");
        Cursor rawQuery = null;

        try {
            databaseManagerOriginal = new DatabaseManager(context, false, DatabaseManager.DbSelection.Original);
            if (!(databaseManagerOriginal.originalDb == null)) {
                rawQuery = databaseManagerOriginal.originalDb.query("info", COLUMNS, null, null, null, null, null);
                // Only the first row the query returns is used; any further rows are ignored.
                if (rawQuery != null && rawQuery.getCount() > 0) {
                    rawQuery.moveToFirst();
                    userInfoFirst = new UserInfo();
                    userInfoFirst.uuid = rawQuery.getString(0);
                    userInfoFirst.second = rawQuery.getString(1);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
            if (databaseManagerOriginal != null) {
                databaseManagerOriginal.close();
            }
        }
        // A failure in Original is logged and swallowed, so Second is still read.
        rawQuery = null;
        try {
            databaseManagerSecond = new DatabaseManager(context, false, DatabaseManager.DbSelection.Second);
            if (!(databaseManagerSecond.secondDb == null)) {
                rawQuery = databaseManagerSecond.secondDb.query("info", COLUMNS, null, null, null, null, null);
                if (rawQuery != null && rawQuery.getCount() > 0) {
                    rawQuery.moveToFirst();
                    userInfoSecond = new UserInfo();
                    userInfoSecond.uuid = rawQuery.getString(0);
                    userInfoSecond.second = rawQuery.getString(1);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
            if (databaseManagerSecond != null) {
                databaseManagerSecond.close();
            }
        }

        // A row from Original wins even when its first value is null or empty, and Second is then
        // ignored.
        if (userInfoFirst != null) {
            result = userInfoFirst;
        } else if (userInfoSecond != null) {
            result = userInfoSecond;
        }

        // This write-back copies a value found only in Second into Original. insertUuid skips it
        // when it equals the cached value.
        if ((result != null) && (result.uuid != null && !"".equals(result.uuid))) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMNS[0], result.uuid);
            insertUuid(context, contentValues);
        }

        return result;
    }

    /**
     * Same lookup as getUserInfo, but returns only the first column. Returns null when no row is
     * found in either database.
     */
    public String getUuid(Context context) {
        DatabaseManager databaseManagerOriginal = null;
        DatabaseManager databaseManagerSecond = null;
        String result = null;

        Logger.debug(TAG, ">> UserDao getUuid");
        Cursor rawQuery = null;
        String str = null;
        String str2 = null;

        try {
            databaseManagerOriginal = new DatabaseManager(context, false, DatabaseManager.DbSelection.Original);
            if (!(databaseManagerOriginal.originalDb == null)) {
                rawQuery = databaseManagerOriginal.originalDb.query("info", COLUMNS, null, null, null, null, null);
                if (rawQuery == null || rawQuery.getCount() <= 0) {
                    str2 = null;
                } else {
                    rawQuery.moveToFirst();
                    str2 = rawQuery.getString(0);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
            if (databaseManagerOriginal != null) {
                databaseManagerOriginal.close();
                databaseManagerOriginal = null;
            }
        }

        rawQuery = null;
        try {
            databaseManagerSecond = new DatabaseManager(context, false, DatabaseManager.DbSelection.Second);
            if (!(databaseManagerSecond.secondDb == null)) {
                rawQuery = databaseManagerSecond.secondDb.query("info", COLUMNS, null, null, null, null, null);
                if (rawQuery == null || rawQuery.getCount() <= 0) {
                    str = null;
                } else {
                    rawQuery.moveToFirst();
                    str = rawQuery.getString(0);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
            if (databaseManagerSecond != null) {
                databaseManagerSecond.close();
            }
        }

        Logger.debug(TAG, ">> UserDao get uuidOriginal: " + str2);
        Logger.debug(TAG, ">> UserDao get uuidSecond: " + str);

        // An empty string from Original is not null, so it beats Second and is returned without
        // any write-back.
        if (str2 != null) {
            result = str2;
        } else if (str != null) {
            result = str;
        }

        if ((result != null) && !"".equals(result)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMNS[0], result);
            insertUuid(context, contentValues);
        }
        return result;
    }

    /**
     * Inserts contentValues as a new row in Original, then in Second. A failure in one does not
     * stop the other.
     */
    public void insertUuid(Context context, ContentValues contentValues) {
        String tag;
        DatabaseManager databaseManagerOriginal = null;
        DatabaseManager databaseManagerSecond = null;

        // With cachedUuid "a": a value of "a", null or "" is skipped, while "b" is written to both
        // and caches "b".
        String asString = contentValues.getAsString(COLUMNS[0]);
        // Only write when there is a non-empty uuid that differs from the cached one
        if (!((cachedUuid == null && asString != null && !"".equals(asString)) || (cachedUuid != null && asString != null && (!"".equals(asString) && !cachedUuid.equals(asString))))) {
            tag = TAG;
            Logger.debug(tag, ">> UserDao insertUuid Skip!! : " + cachedUuid);
        } else {
            tag = TAG;
            Logger.debug(tag, ">> UserDao insertUuid : " + asString);

            try {
                databaseManagerOriginal = new DatabaseManager(context, true, DatabaseManager.DbSelection.Original);
                if (databaseManagerOriginal.originalDb != null) {
                    databaseManagerOriginal.originalDb.insert("info", null, contentValues);
                }
            } catch (Exception e) {
                tag = TAG;
                Log.e(tag, e.getMessage(), e);
            } finally {
                if (databaseManagerOriginal != null) {
                    databaseManagerOriginal.close();
                    databaseManagerOriginal = null;
                }
                Logger.debug(TAG, ">> UserDao insertUuid original: " + asString);
                // This runs in finally, so the cache takes the new value even when opening or
                // inserting throws.
                cachedUuid = asString;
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
                Logger.debug(TAG, ">> UserDao insertUuid second: " + asString);
                cachedUuid = asString;
            }
        }
    }

}
