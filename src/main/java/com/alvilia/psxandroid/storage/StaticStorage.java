/*
 * Rows live in one shared "storage" table and are separated by the type column, so each instance
 * sees and deletes only its own type's rows. Every method opens the database lazily through open.
 * Expiry is stored as an absolute time in milliseconds, with 0 meaning none. get filters out
 * expired or wrong-key rows, while prepare, updateIfExpired and deleteInvalid delete them.
 */
package com.alvilia.psxandroid.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The page's stored values of one type, in the app's database: a value by its key, with the page's
 * tag, encrypted under a key id, and kept until deleted or until its expiry (hours after it was
 * stored, when the page gives one). An expired value, or one encrypted under another key id, is
 * not given out and is removed.
 */
public class StaticStorage {

    private final StaticStorageFactory.Database helper;
    private final String type;
    /**
     * Null until the first open; after that it is reused for the instance's lifetime and is never
     * closed here.
     */
    private SQLiteDatabase db;

    StaticStorage(StaticStorageFactory.Database helper, String type) {
        this.helper = helper;
        this.type = type;
    }

    public void open() {
        if (db == null) {
            db = helper.getWritableDatabase();
        }
    }

    public boolean insert(StorageItem item) {
        return insert(item, 0);
    }

    /** Stores the item (replacing the one of its key), to expire after that many hours (none for 0 or less). */
    public boolean insert(StorageItem item, int expireHours) {
        open();
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("key", item.getKey());
        values.put("keyId", item.getKeyId());
        values.put("tag", item.getTag());
        values.put("data", item.getData());
        // The hours are multiplied as a long (3600000L), so large values do not overflow an int;
        // 24 hours stores now plus 86400000.
        values.put("expires", expireHours > 0 ? System.currentTimeMillis() + expireHours * 3600000L : 0L);
        // Returns false only when insertWithOnConflict reports -1.
        return db.insertWithOnConflict("storage", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /** Before a lookup: the value of that key goes if it has expired or another key encrypted it. */
    public void prepare(StorageCipher cipher, String key) {
        open();
        // Deletes this key's row only when its keyId differs from the cipher's or its expiry has
        // passed; a row with expires 0 never expires.
        db.delete("storage", "type=? AND key=? AND (keyId<>? OR (expires>0 AND expires<=?))",
                new String[] {type, key, cipher.getKeyId(), String.valueOf(System.currentTimeMillis())});
    }

    /** The value of that key encrypted under that key id and not expired, or null. */
    public StorageItem get(String key, String keyId) {
        open();
        try (Cursor c = db.query("storage", new String[] {"tag", "data"},
                "type=? AND key=? AND keyId=? AND (expires=0 OR expires>?)",
                new String[] {type, key, keyId, String.valueOf(System.currentTimeMillis())}, null, null, null)) {
            // The item carries the keyId asked for, the key, the tag and the raw data blob, and
            // only the first matching row is used.
            return c.moveToFirst() ? new StorageItem(keyId, key, c.getString(0), c.getBlob(1)) : null;
        }
    }

    /** Removes the value of that key; true if there was one. */
    public boolean delete(String key) {
        open();
        // Limited to this type, so the same key under another type is kept.
        return db.delete("storage", "type=? AND key=?", new String[] {type, key}) > 0;
    }

    public void clear() {
        open();
        db.delete("storage", "type=?", new String[] {type});
    }

    /** Removes the values encrypted under another key id (the device's database key changed). */
    public void deleteInvalid(String keyId) {
        open();
        // Keeps only this type's rows with exactly that keyId, so with keyId B every row of this
        // type stored under A is removed.
        db.delete("storage", "type=? AND keyId<>?", new String[] {type, keyId});
    }

    /** Removes the values that have expired; those of another key id go too. */
    public void updateIfExpired(StorageCipher cipher) {
        open();
        // The same test as prepare, applied to every key of this type.
        db.delete("storage", "type=? AND (keyId<>? OR (expires>0 AND expires<=?))",
                new String[] {type, cipher.getKeyId(), String.valueOf(System.currentTimeMillis())});
    }
}
