/*
 * Opens one or both encrypted databases, "gangroad" and "gangroad2", chosen by DbSelection, and
 * exposes them through the public originalDb and secondDb fields. The constructor opens them at
 * once, readable or writable as requested, so the fields are ready when construction returns. The
 * original database's key is the SHA-256 hash of the device MAC address. The second uses the hash
 * of a fixed address, so its key is the same on every device. Callers must call close when done.
 */
package app.database;

import android.content.Context;

import app.util.AppUtils;
import app.util.HashUtils;
import app.util.Logger;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseManager {
    private static final String TAG = "DatabaseManager";
    private Context context;
    private final String fallbackMacAddress = "02:00:00:00:00:00";
    private AssetSqlHelper originalHelper;
    public SQLiteDatabase originalDb;
    private AssetSqlHelper secondHelper;
    public SQLiteDatabase secondDb;

    private boolean writable;

    public enum DbSelection {
        Original, Second, All
    }

    public DatabaseManager(Context context, boolean writable, DbSelection dbSelection) {
        this.context = context;
        this.writable = writable;
        switch (dbSelection) {
            case Original: {
                originalHelper = new AssetSqlHelper(context, "gangroad");
                break;
            }
            case Second: {
                secondHelper = new AssetSqlHelper(context, "gangroad2");
                break;
            }
            // All lands here and opens both databases.
            default: {
                originalHelper = new AssetSqlHelper(context, "gangroad");
                secondHelper = new AssetSqlHelper(context, "gangroad2");
                break;
        }}
        establishDb();
    }

    private void establishDb() {
        if(originalHelper != null){
            // The key comes from whatever AppUtils.getMacAddress returns, so it must return the
            // same value on every run for the same file to reopen.
            String macAddress = AppUtils.getMacAddress(this.context);
            Logger.debug(TAG, ">> establishDb");
            try {
                if (writable) {
                    Logger.debug(TAG, ">> getWritableDatabase originaldb");
                    originalDb = originalHelper.getWritableDatabase(HashUtils.hash(macAddress, "SHA-256"));
                } else {
                    Logger.debug(TAG, ">> getReadableDatabase originaldb");
                    originalDb = originalHelper.getReadableDatabase(HashUtils.hash(macAddress, "SHA-256"));
                }
            } catch (Exception e) {
                throw e;
            }
            Logger.debug(TAG, ">> establishDb() this.dbOriginal : " + originalDb);
        }

        // Runs after the first block, so with All both fields get set; an exception while opening
        // the first database stops before the second is opened.
        if(secondHelper != null){
            try {
                if (writable) {
                    secondDb  = secondHelper.getWritableDatabase(HashUtils.hash(fallbackMacAddress, "SHA-256"));
                } else {
                    secondDb  = secondHelper.getReadableDatabase(HashUtils.hash(fallbackMacAddress, "SHA-256"));
                }
            } catch (Exception e) {
                throw e;
            }
            Logger.debug(TAG, ">> establishDb() this.dbSecond : " + secondDb );
        }
    }

    public void close() {
        if (originalDb != null) {
            if (originalDb.isOpen()) {
                originalDb.close();
            }
            // The fields are set to null, so a second call to close does nothing.
            originalDb = null;
        }

        if (secondDb != null) {
            if (secondDb.isOpen()) {
                secondDb.close();
            }
            secondDb = null;
        }
    }
}
