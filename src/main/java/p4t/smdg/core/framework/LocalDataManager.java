package p4t.smdg.core.framework;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

import p4t.smdg.core.droid.callbacks.ITypedListener;
import p4t.smdg.core.droid.db.DBManager;

/**
 * Локальное хранилище приложения поверх DBManager (файл sm.db).
 */
public class LocalDataManager {

    private static DBManager mDBManager = null;

    private static DBManager getDB() {
        if (mDBManager == null) mDBManager = new DBManager();
        return mDBManager;
    }

    public static void writeString(String pKey, String pValue, String pTableName) {
        getDB().writeStringKeyValuePair(pTableName, pKey, pValue);
    }

    /**
     * The listener gets null for a missing key.
     */
    public static void readString(String pTableName, String pKey, ITypedListener<String> pListener) {
        getDB().readStringValueByStringKey(pTableName, pKey, pListener);
    }

    public static void writeStringLongMap(String pKey, Map<String, Long> pData, String pTableName) {
        getDB().writeStringLongMap(pTableName, pData);
    }

    /**
     * The listener gets a map, empty when nothing is stored.
     */
    public static void readStringLongMap(String pTableName, String pKey, final ITypedListener<Map<String, Long>> pListener) {
        getDB().readStringLongMap(pTableName, new ITypedListener<Map<String, Long>>() {
            @Override
            public void onCall(Map<String, Long> pMap) {
                pListener.onCall(pMap != null ? pMap : new HashMap<String, Long>());
            }
        });
    }

    public static void write(Class pMeta, List<Object> pData, ITypedListener<List<Long>> pListener) {
        getDB().write(pMeta, pData, pListener);
    }

    public static void read(String pTableName, String pSql, ITypedListener<JSONArray> pListener) {
        getDB().read(pTableName, pSql, pListener);
    }

    public static void delete(String pTableName, long pRecordId, ITypedListener<Boolean> pListener) {
        getDB().delete(pTableName, pRecordId, pListener);
    }
}
