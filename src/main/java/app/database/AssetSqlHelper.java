/*
 * Opens a SQLCipher database by name at schema version 1. The first time the file is created,
 * onCreate builds the schema by running the statements in the create_table.sql asset through
 * runSqlScript. onUpgrade is empty, so the script never runs again on an existing database.
 */
package app.database;

import android.content.Context;

import app.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class AssetSqlHelper extends SQLiteOpenHelper {

    private static final String TAG = "AssetSqlHelper";
    public Context context;

    public AssetSqlHelper(Context context, String dbName) {
        super(context, dbName, null, 1);
        this.context = context;
    }

    // Executes each non-empty line of the asset file as one SQL statement.
    private void runSqlScript(SQLiteDatabase db, String assetSqlPath) {
        InputStream in = null;
        InputStreamReader inputReader = null;
        BufferedReader bufReader = null;

        try {
            in = context.getAssets().open(assetSqlPath);
            inputReader = new InputStreamReader(in, "UTF-8");
            bufReader = new BufferedReader(inputReader);
            String line = null;

            // A statement split across lines would be sent in pieces and fail, so the script must
            // keep each statement on one line; blank lines are skipped after trimming.
            while ((line = bufReader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0) {
                    db.execSQL(line);
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
            // A missing or unreadable asset is rethrown as an unchecked exception, so the failure
            // propagates out of onCreate instead of being swallowed.
            throw new IllegalStateException(e);
        } finally {
            // Each stream is closed in its own try block, so one failed close does not stop the
            // others.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
            }

            if (inputReader != null) {
                try {
                    inputReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        runSqlScript(db, "create_table.sql");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
