/*
 * Stores data in an SQLiteDatabase as key-to-long maps, single string key/value pairs and
 * reflected records, and reads them back as maps, strings or JSON arrays. Each public operation
 * wraps its work in a DBTask: reads run on the thread-pool executor, changes run one at a time on
 * the serial executor, and the result goes to the listener. Tables are created lazily inside the
 * writing job through DBTableProcessor.createTable, while reads first call isTableExists and yield
 * null for a missing table. Once stopAndDestruct sets mIsDead, new calls start no task, and jobs
 * that start later skip all database access.
 */
package p4t.smdg.core.droid.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.utils.Out;
import p4t.smdg.core.framework.GeneralInfo;
import p4t.smdg.core.framework.helpers.IDestructible;

/**
 * This class contains SQL queries and is basically for internal use only
 */
public class DBModel implements IDestructible {

    /**
     * Every table built here gets this autoincrement primary key, and deleteRecord matches rows
     * against the literal name _id.
     */
    private final static String COLUMN_ID = "_id";
    private final static String KEY_COLUMN = "key_column";
    private final static String VALUE_COLUMN = "value_column";
    private final static String CREATE_TABLE = "CREATE TABLE ";
    /**
     * The projection order is key then value, so readStringLongMap reads index 0 as the key and
     * index 1 as the value.
     */
    private static String[] mKVColumns = new String[] {KEY_COLUMN, VALUE_COLUMN};
    /**
     * Maps the integer type codes from a record class's mFields map to SQLite column types. Only
     * codes 1 and 3 have an entry.
     */
    private final static Map<Integer, String> mFieldTypes = new HashMap();
    static {
        mFieldTypes.put(1, "INTEGER");
        mFieldTypes.put(3, "TEXT");
    }
    // class fields names constants
    private static final String TABLE_NAME_FIELD = "mTableName";
    /**
     * The names of static fields that addRecord reads by reflection from the meta class. mFields
     * maps column name to type code, and mIndexes lists the columns to index.
     */
    private static final String TABLE_FIELDS = "mFields";
    private static final String TABLE_INDEXES = "mIndexes";
    private SQLiteDatabase mDataBase = null;
    /**
     * Set only by stopAndDestruct. Every method and every background job checks it before touching
     * mDataBase.
     */
    private boolean mIsDead = false;

    /**
     * All tasks share this single database reference until stopAndDestruct clears it.
     */
    protected DBModel(SQLiteDatabase pSQLiteDatabase) {
        if (!mIsDead) {
            mDataBase = pSQLiteDatabase;
        }
    }

    // region Methods and Classes

    private void createStringLongMapTable(String storageName) {
        // For storageName "scores" this builds "CREATE TABLE scores(_id integer primary key
        // autoincrement, key_column text not null, value_column integer, UNIQUE(key_column) ON
        // CONFLICT REPLACE);". Inserting an existing key therefore replaces the old row, so every
        // insert acts as an upsert.
        if (!mIsDead) {
            StringBuilder tmpQueryBuilder = new StringBuilder();
            tmpQueryBuilder.append(CREATE_TABLE).append(storageName).append("(");
            tmpQueryBuilder.append(COLUMN_ID).append(" integer primary key autoincrement, ");
            tmpQueryBuilder.append(KEY_COLUMN).append(" text not null, ");
            tmpQueryBuilder.append(VALUE_COLUMN).append(" integer, ");
            tmpQueryBuilder.append("UNIQUE(").append(KEY_COLUMN).append(") ON CONFLICT REPLACE);");

            StringBuilder tmpIndexBuilder = new StringBuilder();
            // Produces "CREATE INDEX scores_index on scores (key_column)" for the same example.
            tmpIndexBuilder.append("CREATE INDEX ").append(storageName).append("_index on ");
            tmpIndexBuilder.append(storageName);
            tmpIndexBuilder.append(" (").append(KEY_COLUMN).append(")");

            // The DDL runs only when the table is neither cached nor found in sqlite_master, so
            // calling this before every write costs little after the first time.
            DBTableProcessor.createTable(storageName,
                    tmpQueryBuilder.toString(),
                    tmpIndexBuilder.toString(),
                    mDataBase);
            tmpQueryBuilder.setLength(0);
            tmpIndexBuilder.setLength(0);
        }
    }

    /**
     * Matches the long-map table except that the value column is text not null. A null value
     * breaks that constraint, and SQLiteDatabase.insert reports this by returning -1 instead of
     * throwing.
     */
    private void createStringKeyValueTable(String storageName) {
        if (!mIsDead) {
            StringBuilder tmpQueryBuilder = new StringBuilder();
            tmpQueryBuilder.append(CREATE_TABLE).append(storageName).append("(");
            tmpQueryBuilder.append(COLUMN_ID).append(" integer primary key autoincrement, ");
            tmpQueryBuilder.append(KEY_COLUMN).append(" text not null, ");
            tmpQueryBuilder.append(VALUE_COLUMN).append(" text not null, ");
            tmpQueryBuilder.append("UNIQUE(").append(KEY_COLUMN).append(") ON CONFLICT REPLACE);");

            StringBuilder tmpIndexBuilder = new StringBuilder();
            tmpIndexBuilder.append("CREATE INDEX ").append(storageName).append("_index on ");
            tmpIndexBuilder.append(storageName);
            tmpIndexBuilder.append(" (").append(KEY_COLUMN).append(")");

            DBTableProcessor.createTable(storageName,
                    tmpQueryBuilder.toString(),
                    tmpIndexBuilder.toString(),
                    mDataBase);
            tmpQueryBuilder.setLength(0);
            tmpIndexBuilder.setLength(0);
        }
    }

    /**
     * Runs as a serial CHANGE task with no listener. All entries go in one transaction, so an
     * exception during any insert logs a warning, and endTransaction without
     * setTransactionSuccessful rolls back every entry. The caller's map is emptied afterwards
     * whether the write succeeded or failed, so the caller must not expect to reuse it.
     */
    protected void writeStringLongMap(final String storageName, final Map<String, Long> data) {
        if (!mIsDead) {
            new DBTask<Void>(DBTask.QUERY_TYPE.CHANGE) {

                @Override
                public Void doJob() {
                    if (!mIsDead) {
                        createStringLongMapTable(storageName);

                        mDataBase.beginTransaction();
                        try {
                            for (Map.Entry<String, Long> tmpEntry : data.entrySet()) {
                                ContentValues tmpValues = new ContentValues();
                                tmpValues.put(KEY_COLUMN, tmpEntry.getKey());
                                // A null Long is stored as NULL, because this table's value column
                                // has no not-null constraint.
                                tmpValues.put(VALUE_COLUMN, tmpEntry.getValue());
                                mDataBase.insert(storageName, null, tmpValues);
                            }
                            mDataBase.setTransactionSuccessful();
                        } catch (Exception tmpEx) {
                            GeneralInfo.getInstance().sendWarning(tmpEx, false);
                        } finally {
                            mDataBase.endTransaction();
                            // Clears the caller's map in place, even after a rollback.
                            if(data != null) {
                                data.clear();
                            }
                        }
                    }
                    return null;
                }

            };
        }
    }

    /**
     * Runs on the thread pool, so it can overlap with a queued write. The listener receives null,
     * not an empty map, when the table is missing, has no rows, or the model is dead.
     */
    protected void readStringLongMap(final String storageName, ITypedListener<Map<String, Long>> listener) {
        if (!mIsDead) {
            new DBTask<Map<String, Long>>(DBTask.QUERY_TYPE.READ, listener) {

                @Override
                public Map<String, Long> doJob() {
                    if (!mIsDead && DBTableProcessor.isTableExists(storageName, mDataBase)) {
                        Map<String, Long> tmpMap = null;

                        Cursor tmpCursor = mDataBase.query(storageName, mKVColumns, null, null, null, null, null);
                        if (tmpCursor != null && tmpCursor.moveToFirst()) {
                            tmpMap = new HashMap<String, Long>();
                            while (!tmpCursor.isAfterLast()) {
                                // The UNIQUE constraint on the key column means no key repeats, so
                                // no put here overwrites an earlier one.
                                tmpMap.put(tmpCursor.getString(0), tmpCursor.getLong(1));
                                tmpCursor.moveToNext();
                            }
                        }
                        if (tmpCursor != null) {
                            tmpCursor.close();
                        }
                        return tmpMap;
                    }
                    return null;
                }

            };
        }
    }

    /**
     * One insert with no explicit transaction. Because of ON CONFLICT REPLACE, writing an existing
     * key replaces its value.
     */
    protected void writeStringKeyValuePair(final String storageName, final String key, final String value) {
        if (!mIsDead) {
            new DBTask<Void>(DBTask.QUERY_TYPE.CHANGE) {

                @Override
                public Void doJob() {
                    if (!mIsDead) {
                        createStringKeyValueTable(storageName);

                        ContentValues tmpValues = new ContentValues();
                        tmpValues.put(KEY_COLUMN, key);
                        tmpValues.put(VALUE_COLUMN, value);
                        mDataBase.insert(storageName, null, tmpValues);
                    }
                    return null;
                }

            };
        }
    }

    /**
     * The key is bound as a ? argument instead of being concatenated into the SQL. Only the first
     * matching row is read, and no match gives null.
     */
    protected void readStringValueByStringKey(final String storageName, final String key, ITypedListener<String> listener) {
        if (!mIsDead) {
            new DBTask<String>(DBTask.QUERY_TYPE.READ, listener) {

                @Override
                public String doJob() {
                    if (!mIsDead && DBTableProcessor.isTableExists(storageName, mDataBase)) {
                        String tmpResult = null;

                        String[] tmpArgs = {key};
                        Cursor tmpCursor = mDataBase.query(storageName, new String[]{VALUE_COLUMN}, KEY_COLUMN + "=?", tmpArgs, null, null, null);
                        if (tmpCursor != null && tmpCursor.moveToFirst()) {
                            tmpResult = tmpCursor.getString(0);
                        }
                        if (tmpCursor != null) {
                            tmpCursor.close();
                        }
                        return tmpResult;
                    }
                    return null;
                }

            };
        }
    }

    /**
     * The column order follows the map's iteration order. For example, {name:3, age:1} on table t
     * gives "CREATE TABLE t(_id INTEGER primary key autoincrement ,name TEXT not null, age INTEGER
     * not null); ". The closing parenthesis is appended only after the last entry, which is why
     * addRecord rejects an empty map first.
     */
    private void createTable(String pTableName, Map<String, Integer> pColumns, List<String> pIndexes) {
        if (!mIsDead) {
            StringBuilder tmpQueryBuilder = new StringBuilder();

            tmpQueryBuilder.append(CREATE_TABLE).append(pTableName).append("(");
            tmpQueryBuilder.append(COLUMN_ID).append(" INTEGER primary key autoincrement ,");

            Iterator<Map.Entry<String, Integer>> tmpIter = pColumns.entrySet().iterator();
            while (tmpIter.hasNext()) {
                Map.Entry<String, Integer> tmpItem = tmpIter.next();
                tmpQueryBuilder.append(tmpItem.getKey());
                tmpQueryBuilder.append(" ").append(mFieldTypes.get(tmpItem.getValue())).append(" not null");
                if (tmpIter.hasNext()) {
                    tmpQueryBuilder.append(", ");
                } else {
                    tmpQueryBuilder.append("); ");
                }
            }

            StringBuilder tmpIndexBuilder = new StringBuilder();
            String tmpCIndexName;
            Iterator<String> tmpIndexIter = pIndexes.iterator();
            while (tmpIndexIter.hasNext()) {
                tmpCIndexName = tmpIndexIter.next();
                // Adds one statement per entry, for example "CREATE INDEX age_index on t (age);".
                // The index name comes from the column alone, not the table.
                tmpIndexBuilder.append("CREATE INDEX ").append(tmpCIndexName).append("_index on ");
                tmpIndexBuilder.append(pTableName);
                tmpIndexBuilder.append(" (").append(tmpCIndexName).append(");");
            }
            DBTableProcessor.createTable(pTableName, tmpQueryBuilder.toString(), tmpIndexBuilder.toString(), mDataBase);
            tmpQueryBuilder.setLength(0);
            tmpIndexBuilder.setLength(0);
        }
    }

    /**
     * Every field is read by reflection with get(null) and no setAccessible, so each meta field
     * must be static and accessible from this class. The listener receives one insert id per
     * object in pData order, with -1 for a rejected row.
     */
    protected void addRecord(final Class pMeta, final List<Object> pData, ITypedListener<List<Long>> pListener) {
        if (!mIsDead) {
            new DBTask<List<Long>>(DBTask.QUERY_TYPE.CHANGE, pListener) {

                @Override
                public List<Long> doJob() {
                    if (!mIsDead) {

                        List<Long> tmpIds = new ArrayList<Long>();
                        try {
                            // A missing field raises NoSuchFieldException, which the catch below
                            // logs, and the listener then receives an empty list.
                            String tmpTableName = (String) pMeta.getDeclaredField(TABLE_NAME_FIELD).get(null);
                            if (tmpTableName == null) {
                                throw new Exception("sm_db :: tmpTableName = null!");
                            }
                            Map<String, Integer> tmpFields = (Map<String, Integer>) pMeta.getDeclaredField(TABLE_FIELDS).get(null);
                            if (tmpFields == null || tmpFields.size() == 0) {
                                throw new Exception("sm_db :: tmpFields has wrong value!");
                            }
                            List<String> tmpIndexes = (ArrayList<String>) pMeta.getDeclaredField(TABLE_INDEXES).get(null);
                            // Creating table if not exist. If exist then doing nothing
                            createTable(tmpTableName, tmpFields, tmpIndexes);

                            // Each column name must also be a declared field on the record
                            // object's own class. Otherwise getDeclaredField throws, and the whole
                            // batch is rolled back.
                            Set<String> tmpColumnNames = tmpFields.keySet();
                            mDataBase.beginTransaction();
                            for (Object tmpObject : pData) {
                                ContentValues tmpValues = new ContentValues();
                                for (String tmpColumnName : tmpColumnNames) {
                                    Field tmpField = tmpObject.getClass().getDeclaredField(tmpColumnName);
                                    Class tmpFieldClass = tmpField.getType();
                                    // Only long, int and String fields are copied, and a column of
                                    // any other type is left out of the row. A null Long or
                                    // Integer throws during unboxing and aborts the batch.
                                    if (tmpFieldClass == long.class || tmpFieldClass == Long.class) {
                                        tmpValues.put(tmpColumnName, (long) tmpField.get(tmpObject));
                                    } else
                                        if (tmpFieldClass == int.class || tmpFieldClass == Integer.class) {
                                        tmpValues.put(tmpColumnName, (int) tmpField.get(tmpObject));
                                    } else
                                        if (tmpFieldClass == String.class) {
                                        tmpValues.put(tmpColumnName, (String) tmpField.get(tmpObject));
                                    }
                                }
                                // SQLiteDatabase.insert returns the new rowid, or -1 if the row
                                // was rejected.
                                tmpIds.add(mDataBase.insert(tmpTableName, null, tmpValues));
                            }
                            mDataBase.setTransactionSuccessful();
                        } catch (Exception e) {
                            Out.err(e);
                        } finally {
                            // The check is needed because reflection can fail before
                            // beginTransaction runs, and endTransaction with no open transaction
                            // would throw. On failure the rollback also undoes the inserts whose
                            // ids are already in tmpIds.
                            if (mDataBase.inTransaction()) {
                                mDataBase.endTransaction();
                            }
                        } return tmpIds;
                    }
                    return null;
                }

            };
        }
    }

    /**
     * Deletes every row but keeps the table. The listener gets true on success, false if
     * reflection fails or the delete throws, and null if the model is dead.
     */
    protected void cleanTable(final Class pMeta, ITypedListener pListener) {
        if (!mIsDead) {
            new DBTask<Boolean>(DBTask.QUERY_TYPE.CHANGE, pListener) {

                @Override
                public Boolean doJob() {
                    if (!mIsDead) {
                        try {
                            DBTableProcessor.cleanTable((String)pMeta.getDeclaredField(TABLE_NAME_FIELD).get(null), mDataBase);
                            return true;
                        } catch (Exception ex) {
                            return false;
                        }
                    }
                    return null;
                }

            };
        }
    }

    /**
     * Runs the caller's SQL verbatim. pTableName is used only for the existence check, and the job
     * is queued as CHANGE, so it waits behind earlier writes. Each row becomes a JSONObject of
     * column name to getString value, for example {"_id":"5","name":"a"}. A missing table, zero
     * rows or an exception all give null.
     */
    protected void readRecord(final String pTableName, final String pSql, ITypedListener<JSONArray> pListener) {
        if (!mIsDead) {
            new DBTask<JSONArray>(DBTask.QUERY_TYPE.CHANGE, pListener) {

                @Override
                public JSONArray doJob() {
                    if (!mIsDead) {
                        Cursor tmpCursor = null;
                        try {
                            if (DBTableProcessor.isTableExists(pTableName, mDataBase) == false) {
                                return null;
                            }

                            JSONArray tmpJArray = null;
                            tmpCursor = mDataBase.rawQuery(pSql, null);
                            if (tmpCursor != null && tmpCursor.moveToFirst()) {
                                tmpJArray = new JSONArray();
                                int tmpColumnCount = tmpCursor.getColumnCount();
                                tmpCursor.moveToFirst();
                                while (!tmpCursor.isAfterLast()) {
                                    JSONObject tmpJObject = new JSONObject();
                                    for (int i = 0; i < tmpColumnCount; i++) {
                                        tmpJObject.put(tmpCursor.getColumnName(i), tmpCursor.getString(i));
                                    }
                                    tmpJArray.add(tmpJObject);
                                    tmpCursor.moveToNext();
                                }
                                tmpCursor.close();
                            }

                            return tmpJArray;
                        } catch (Exception ex) {
                            Out.err(ex);
                            return null;
                        } finally {
                            if (tmpCursor != null) {
                                tmpCursor.close();
                            }
                        }
                    }
                    return null;
                }

            };
        }
    }

    /**
     * The id is concatenated into the statement, and execSQL returns no row count. So true means
     * the statement ran, even if no row had that _id.
     */
    protected void deleteRecord(final String pTableName, final long pRecordId, ITypedListener<Boolean> pListener) {
        if (!mIsDead) {
            new DBTask<Boolean>(DBTask.QUERY_TYPE.CHANGE, pListener) {

                @Override
                public Boolean doJob() {
                    if (!mIsDead) {
                        try {
                            if (DBTableProcessor.isTableExists(pTableName, mDataBase) == false) {
                                return false;
                            }
                            mDataBase.execSQL("DELETE FROM " + pTableName + " WHERE _id=" + pRecordId);
                            return true;
                        } catch (Exception ex) {
                            Out.err(ex);
                            return false;
                        }
                    }
                    return false;
                }

            };
        }
    }

    /**
     * Calling this a second time does nothing. Tasks already queued see the flag and skip their
     * database work.
     */
    @Override
    public void stopAndDestruct() {
        if (!mIsDead) {
            mIsDead = true;
            mDataBase = null;
        }
    }

}
// endregion
