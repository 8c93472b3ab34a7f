/*
 * Creates and tracks SQLite tables for DBModel, keeping a static map from table name to true so
 * that repeated checks skip the sqlite_master query. isTableExists consults this cache first and
 * caches only positive results. createTable holds a static lock across the check and the DDL, so
 * two concurrent first writes cannot both create the table. dropTable removes the cache entry so
 * the next check queries again. The cache is keyed only by name.
 */
package p4t.smdg.core.droid.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Helps to work with tables
 */
public class DBTableProcessor {

    // region Members

    private static Map<String, Boolean> mCreatedTables = new HashMap<String, Boolean>();

    static final ReentrantLock mCreateTableLock = new ReentrantLock();

    // endregion

    // region Methods and Classes

    public static boolean isTableExists(String storageName, SQLiteDatabase pDataBase) {
        if (mCreatedTables.get(storageName) == null) {
            // COUNT(*) always returns exactly one row, so moveToFirst and getInt(0) are valid even
            // when the table is missing.
            Cursor tmpCursor = pDataBase.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", storageName});
            tmpCursor.moveToFirst();
            if (tmpCursor.getInt(0) > 0) {
                mCreatedTables.put(storageName, true);
                tmpCursor.close();
            } else {
                tmpCursor.close();
                return false;
            }
        } return true;
    }

    public static void createTable(String storageName, String createTableQuery, String createIndexQuery, SQLiteDatabase pDataBase) {
        mCreateTableLock.lock();
        try {
            // Runs under the lock, so a table created by another thread is seen here and not
            // created twice.
            if (!isTableExists(storageName, pDataBase)) {
                pDataBase.execSQL(createTableQuery);
                if (createIndexQuery != null && createIndexQuery.length() > 0) {
                    pDataBase.execSQL(createIndexQuery);
                }
                mCreatedTables.put(storageName, true);
            }
        } finally {
            mCreateTableLock.unlock();
        }
    }

    public static void cleanTable(String storageName, SQLiteDatabase pDataBase) {
        pDataBase.delete(storageName, null, null);
    }

    protected void dropTable(String storageName, SQLiteDatabase pDataBase) {
        pDataBase.execSQL("DROP TABLE IF EXISTS " + storageName);
        mCreatedTables.remove(storageName);
    }

    // endregion

}
