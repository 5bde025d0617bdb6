/*
 * Hands out StaticStorage objects that all share one SQLite helper over a single table keyed by
 * type and key. create checks the type name before building a store. getAllStorages builds one
 * store for each type that has at least one row.
 */
package com.alvilia.psxandroid.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** The page's stores, one per type (a name of letters, digits and "_"; another type is unsupported: null). */
public final class StaticStorageFactory {

    /**
     * Made on first use by database(Context) and never cleared, so every store in the process
     * works on this one helper.
     */
    private static Database database;

    private StaticStorageFactory() {
    }

    static class Database extends SQLiteOpenHelper {
        Database(Context context) {
            super(context, "static_storage.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The composite primary key allows at most one row per key within each type.
            db.execSQL("CREATE TABLE storage (type TEXT, key TEXT, keyId TEXT, tag TEXT, data BLOB, expires INTEGER,"
                    + " PRIMARY KEY (type, key))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static synchronized Database database(Context context) {
        // synchronized makes concurrent first calls build only one helper, and the application
        // context keeps the helper from holding on to a passed activity.
        if (database == null) {
            database = new Database(context.getApplicationContext());
        }
        return database;
    }

    public static StaticStorage create(Context context, String type) {
        // \w matches letters, digits and "_", and matches() needs the whole string to fit:
        // "user_1" passes, while "a-b", "" or 65 characters give null.
        if (type == null || !type.matches("\\w{1,64}")) {
            return null;
        }
        return new StaticStorage(database(context), type);
    }

    /** The stores that hold values. */
    public static List<StaticStorage> getAllStorages(Context context) {
        List<StaticStorage> storages = new ArrayList<StaticStorage>();
        // DISTINCT yields each type once however many rows it has, and try-with-resources closes
        // the cursor even if building a store throws.
        try (Cursor c = database(context).getReadableDatabase().rawQuery("SELECT DISTINCT type FROM storage", null)) {
            while (c.moveToNext()) {
                storages.add(new StaticStorage(database(context), c.getString(0)));
            }
        }
        return storages;
    }
}
