/*
 * Plays the device's media store for tests. add builds a row with the picture's name and a MIME
 * type guessed from its extension, inserts it through the app's content resolver into this
 * provider, then copies the picture's bytes into the output stream registered for the returned row
 * uri. insert keeps the values under a numeric id and derives both the row uri and the cache file
 * from that id. It also registers stream suppliers for the row with Robolectric's shadow resolver.
 * getType and delete find the row again by the id parsed back from the uri.
 */
package com.draratro.sie.metropolis;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The device's media store (authority "media"), which Robolectric leaves out: an inserted image gets the next id
 * under the uri it was inserted at, and its file (in the app's cache, "media/ID") is written and read through
 * the uri's streams; its type is the row's MIME type; a row can be deleted.
 */
public class HostMediaStore extends ContentProvider {
    /**
     * Rows by id, kept in id order by the TreeMap; only insert, delete and getType read or change
     * it.
     */
    private final java.util.Map<Long, ContentValues> rows = new java.util.TreeMap<>();

    /**
     * A picture in the device's gallery: the file is put into the store as an image, with its name and the MIME type
     * of its extension (as Android's media scanner gives it); its content uri.
     */
    static Uri add(Context context, File picture) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, picture.getName());
        // guessContentTypeFromName gives null for an extension it does not know, and getType then
        // answers null for that row.
        values.put(MediaStore.Images.Media.MIME_TYPE, java.net.URLConnection.guessContentTypeFromName(picture.getName()));
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The insert must come first: the output stream for this exact uri exists only once insert
        // has registered its supplier.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            java.nio.file.Files.copy(picture.toPath(), out);
        }
        return uri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The id is the row count plus one: with two rows stored, this row gets id 3, a uri ending
        // in 3 and the file media/3.
        long id = rows.size() + 1;
        // A copy is stored, so later changes to the caller's values do not reach the row.
        rows.put(id, new ContentValues(values));
        Uri row = ContentUris.withAppendedId(uri, id);
        File file = new File(getContext().getCacheDir(), "media/" + id);
        // The media folder under the cache may not exist yet; mkdirs creates it before any stream
        // opens the file.
        file.getParentFile().mkdirs();
        // Streams of the row's file (Robolectric's file descriptors do not close on this JVM).
        ShadowContentResolver resolver = Shadows.shadowOf(getContext().getContentResolver());
        resolver.registerOutputStreamSupplier(row, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        resolver.registerInputStreamSupplier(row, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Returns 1 when a row with the uri's id was removed and 0 otherwise; the row's file stays
        // in the cache.
        return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        return row == null ? null : row.getAsString(MediaStore.Images.Media.MIME_TYPE);
    }
}
