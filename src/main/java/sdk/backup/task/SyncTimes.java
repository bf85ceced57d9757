package sdk.backup.task;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The sync times the backup tasks store, and the SQLite helper they go through (an in-memory
 * database kept for the life of the process). Each value is stored as text under a slot and a key
 * in a task's table; a second save under the same slot and key replaces the first.
 */
final class SyncTimes
{
    static long lastChange2BackupTime;
    static long lastOfflineTime;

    private static SQLiteOpenHelper helper;

    private SyncTimes()
    {
    }

    static synchronized SQLiteOpenHelper getHelper()
    {
        if (helper == null)
        {
            helper = new SQLiteOpenHelper(null, null, null, 1)
            {
                @Override
                public void onCreate(SQLiteDatabase db)
                {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
                {
                }
            };
        }
        return helper;
    }

    static void saveSyncTime(SQLiteOpenHelper helper, String table, int slot, String key, String value)
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (slot INTEGER, key TEXT, value TEXT, PRIMARY KEY (slot, key))");
        ContentValues values = new ContentValues();
        values.put("slot", slot);
        values.put("key", key);
        values.put("value", value);
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
