/*
 * Stores app data in a private SQLite file, sm.db, opened with the app context taken from
 * GeneralInfo, so that context must be set before construction. The open database is wrapped in a
 * DBModel, which performs the reads and writes; each public method forwards to it, and results
 * come back through ITypedListener callbacks. The key-value helpers append an enum ordinal to the
 * caller's table name, which keeps each storage shape in its own table. After stopAndDestruct
 * every method does nothing and listeners are never called.
 */
package p4t.smdg.core.droid.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.helpers.IDestructible;

public class DBManager implements IDestructible
{
/*##########################################################################################################################################*/
    private static final String         DB_NAME         = "sm.db";
    /**
     * Written to the database on every construction through setVersion.
     */
    private static final int            DB_VERSION      = 1;

    private Context                     mAppContext     = null;
    private SQLiteDatabase              mDataBase       = null;
    private DBModel                     mDBModel        = null;

    private boolean                     mIsDead         = false;
/*##########################################################################################################################################*/

    private enum TablePostfix
    {
        /**
         * Ordinals become part of table names, so reordering these constants would point existing
         * data at different tables.
         */
        STRING_LONG_MAP,
        STRING_STRING_PAIR,
    }

    public DBManager()
    {
        if (!mIsDead)
        {
            mAppContext = GeneralInfo.getInstance().getAppContext();
            mDataBase = getDB();
            mDataBase.setVersion(DB_VERSION);
            mDBModel = new DBModel(mDataBase);
        }
    }

    public void writeStringLongMap(String pTableName, Map<String, Long> pData)
    {
        // Example: table "scores" becomes "scores0" here and "scores1" in the string pair methods
        // below.
        if (!mIsDead) mDBModel.writeStringLongMap(pTableName + TablePostfix.STRING_LONG_MAP.ordinal(), pData);
    }

    public void readStringLongMap(String pTableName, ITypedListener<Map<String, Long>> pListener)
    {
        if (!mIsDead) mDBModel.readStringLongMap(pTableName + TablePostfix.STRING_LONG_MAP.ordinal(), pListener);
    }

    public void writeStringKeyValuePair(String pTableName, String pKey, String pValue)
    {
        if (!mIsDead) mDBModel.writeStringKeyValuePair(pTableName + TablePostfix.STRING_STRING_PAIR.ordinal(), pKey, pValue);
    }

    public void readStringValueByStringKey(String pTableName, String pKey, ITypedListener<String> pListener)
    {
        if (!mIsDead) mDBModel.readStringValueByStringKey(pTableName + TablePostfix.STRING_STRING_PAIR.ordinal(), pKey, pListener);
    }

    public void write(Class pMeta, List<Object> pData, ITypedListener<List<Long>> pListener)
    {
        if (!mIsDead)
        {
            // A non-empty list adds records for pMeta, while an empty list clears that table
            // instead, and the same listener is passed to either call.
            if (pData.size() > 0)
            {
                mDBModel.addRecord(pMeta, pData, pListener);
            }
            else
            {
                mDBModel.cleanTable(pMeta, pListener);
            }
        }
    }

    public void read(String pTableName, String pSql, ITypedListener<JSONArray> pListener)
    {
        if (!mIsDead)
        {
            mDBModel.readRecord(pTableName, pSql, pListener);
        }
    }

    public void delete(String pTableName, long pRecordId, ITypedListener<Boolean> pListener)
    {
        if (!mIsDead)
        {
            mDBModel.deleteRecord(pTableName, pRecordId, pListener);
        }
    }

    @Override
    public void stopAndDestruct()
    {
        if (!mIsDead)
        {
            // The flag is set first so repeated calls are no-ops; the database is closed before
            // DBModel is stopped.
            mIsDead = true;
            if (mDataBase != null)
            {
                mDataBase.close();
                mDataBase = null;
            }
            if (mDBModel != null)
            {
                mDBModel.stopAndDestruct();
                mDBModel = null;
            }
            mAppContext = null;
        }
    }

    //PRIVATE
    private SQLiteDatabase getDB()
    {
        // Creates the file on first use; MODE_PRIVATE keeps it readable only by this app.
        return !mIsDead ? mAppContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null) : null;
    }
}
