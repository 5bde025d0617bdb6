package com.alvilia.psxandroid.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;

import com.alvilia.psxandroid.util.Logger;

import java.util.HashMap;

/**
 * Serves one signed-in user row. "users" addresses the table and "users/1" the single row. Any
 * other id is rejected.
 */
public class SigninUserProvider extends ContentProvider {

    private static final String TAG = SigninUserProvider.class.getSimpleName();

    private static final UriMatcher uriMatcher;
    /**
     * Maps each exposed column to itself. With a null projection, a query returns exactly these
     * six columns, and _id is not among them.
     */
    private static HashMap<String, String> projectionMap;

    static {
        // 1: all users, 2: a single user by id
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Match code 1 is the table URI. Code 2 adds a numeric id segment, and every method below
        // switches on these codes.
        uriMatcher.addURI("com.alvilia.psxandroid.provider.signinuser", "users", 1);
        uriMatcher.addURI("com.alvilia.psxandroid.provider.signinuser", "users/#", 2);

        projectionMap = new HashMap<String, String>();
        projectionMap.put("isOfficiallyVerified", "isOfficiallyVerified");
        projectionMap.put("onlineId", "onlineId");
        projectionMap.put("displayName", "displayName");
        projectionMap.put("firstName", "firstName");
        projectionMap.put("middleName", "middleName");
        projectionMap.put("lastName", "lastName");
    }

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        Logger.debug(TAG, "onCreate " + Binder.getCallingPid() + ", " + Binder.getCallingUid()
        + ", " + Thread.currentThread().getName());
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
        case 1:
            return "vnd.android.cursor.dir/vnd.com.scee.psxandroid.user";

        case 2:
            return "vnd.android.cursor.item/vnd.com.scee.psxandroid.user";

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Constructs a new query builder and sets its table name
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DatabaseHelper.DB_MAIN_TABLE_NAME);

        switch (uriMatcher.match(uri)) {
        case 1:
            qb.setProjectionMap(projectionMap);
            break;

        case 2:
            // Segment 1 is the "#" of "users/#". Only "1" is accepted because the table holds a
            // single row with _id 1. The seed row gets 1 in an empty table, and insert empties the
            // table before adding its row, so the new row also gets 1.
            String id = uri.getPathSegments().get(1);
            if (id.equals("1")) {
                qb.setProjectionMap(projectionMap);
                // The id condition is ANDed with any caller selection by SQLiteQueryBuilder.
                qb.appendWhere("_id=" + id);
            }
            else {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            break;

        default:
            // If the URI doesn't match any of the known patterns, throw an exception.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            // Without a sort order, rows come newest id first.
            orderBy = "_id DESC";
        }
        else {
            orderBy = sortOrder;
        }

        // Open the database in read mode
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        Context context = getContext();
        if (context != null) {
            // Lets the cursor be told about notifyChange calls on this URI from insert, update and
            // delete.
            c.setNotificationUri(context.getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri rowId = null;
        // Validates the incoming URI. Only the full provider URI is allowed for inserts.
        if (uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A map to hold the new record's values.
        ContentValues values;

        // If the incoming values map is not null, uses it for the new values.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        }
        else {
            // Otherwise, create a new value map
            values = new ContentValues();
        }

        // Columns missing from the values map get their default values.
        if (values.containsKey("isOfficiallyVerified") == false) {
            // Missing columns get the same defaults as the seed row, so a partial insert never
            // leaves null columns.
            values.put("isOfficiallyVerified", 0);
        }

        if (values.containsKey("onlineId") == false) {
            values.put("onlineId", "");
        }

        if (values.containsKey("displayName") == false) {
            values.put("displayName", "");
        }

        if (values.containsKey("firstName") == false) {
            values.put("firstName", "");
        }

        if (values.containsKey("middleName") == false) {
            values.put("middleName", "");
        }

        if (values.containsKey("lastName") == false) {
            values.put("lastName", "");
        }

        // Opens the database object in "write" mode.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Only one signed-in user is kept, so the old row is removed first.
        db.delete(DatabaseHelper.DB_MAIN_TABLE_NAME, null, null);

        // Performs the insert and gets the ID of the new row.
        long rowID = db.insert(DatabaseHelper.DB_MAIN_TABLE_NAME, null, values);

        // If the insert succeeded, the row ID exists.
        if (rowID > 0) {
            // The incoming URI is returned as the result.
            rowId = uri;

            // Notifies observers registered against this provider that the data changed.
            Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(rowId, null);
            }
            // The incoming URI is returned as is, with no row id appended.
            return rowId;
        }
        // If the insert didn't succeed, then the rowID is <= 0. Throws an exception.
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;

        // Opens the database object in "write" mode.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String finalWhere;

        switch (uriMatcher.match(uri)) {
        case 1:
            // A null where deletes every row. Queries then find nothing until the next insert.
            count = db.delete(DatabaseHelper.DB_MAIN_TABLE_NAME, where, whereArgs);
            break;

        case 2:
            String id = uri.getPathSegments().get(1);
            if (id.equals("1")) {
                // Only _id 1 can be targeted. A caller's where narrows it further.
                finalWhere = "_id = " + id;
                if (where != null) {
                    finalWhere = finalWhere + " AND " + where;
                }
                count = db.delete(DatabaseHelper.DB_MAIN_TABLE_NAME, finalWhere, whereArgs);
            }
            else {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            break;

        default:
            // If the URI doesn't match any of the known patterns, throw an exception.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Context context = getContext();
        if (context != null) {
            // Observers are notified even when no row changed.
            context.getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count = 0;

        // Opens the database object in "write" mode.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String finalWhere;

        switch (uriMatcher.match(uri)) {
        case 1:
            // A null where updates every row, which here is at most the single user row.
            count = db.update(DatabaseHelper.DB_MAIN_TABLE_NAME, values, where, whereArgs);
            break;

        case 2:
            String id = uri.getPathSegments().get(1);
            if (id.equals("1")) {

                finalWhere = "_id = " + id;
                if (where != null) {
                    finalWhere = finalWhere + " AND " + where;
                }

                count = db.update(DatabaseHelper.DB_MAIN_TABLE_NAME, values, finalWhere, whereArgs);
            }
            else {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            break;

        default:
            // If the URI doesn't match any of the known patterns, throw an exception.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DB_FILE_NAME = "signin_user.db";
        /**
         * onUpgrade only logs. Raising this number alone leaves the existing table and rows as
         * they are.
         */
        private static final int DB_VERSION = 1;

        private static final String DB_MAIN_TABLE_NAME = "user";
        private static final String DB_MAIN_TABLE_CREATE =
                "CREATE TABLE user (_id INTEGER PRIMARY KEY,isOfficiallyVerified INTEGER,onlineId TEXT,displayName TEXT,firstName TEXT,middleName TEXT,lastName TEXT);";

        DatabaseHelper(Context context) {
            super(context, DB_FILE_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.warn(TAG, "onCreate database");
            db.execSQL(DB_MAIN_TABLE_CREATE);
            // Seeds the single row with empty values, so "users/1" returns a row before any
            // sign-in insert.
            setUpInitialValues(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.warn(TAG, "Upgrading database from version "
                    + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
        }

        private void setUpInitialValues(SQLiteDatabase db) {
            try {
                ContentValues values;
                values = new ContentValues();
                values.clear();
                values.put("isOfficiallyVerified", 0);
                values.put("onlineId", "");
                values.put("displayName", "");
                values.put("firstName", "");
                values.put("middleName", "");
                values.put("lastName", "");
                // A failed seed insert is only logged. The table still exists, but without a row
                // until the first insert.
                db.insert(DB_MAIN_TABLE_NAME, null, values);
            } catch (Exception e) {
                Logger.warn(TAG, "setUpInitialValues:" + e.getClass().getSimpleName() + ":" + e.getMessage());
            }
        }
    }
}
