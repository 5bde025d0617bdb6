package com.draratro.sie.metropolis;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * The device's media store (authority "media"), which Robolectric leaves out: an inserted image gets the next id
 * under the uri it was inserted at, and its file (in the app's cache, "media/ID") is written and read through
 * the uri's streams; a row can be deleted.
 */
public class HostMediaStore extends ContentProvider {
    private final java.util.Map<Long, String> names = new java.util.TreeMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = names.size() + 1;
        names.put(id, values.getAsString("_display_name"));
        Uri row = ContentUris.withAppendedId(uri, id);
        File file = new File(getContext().getCacheDir(), "media/" + id);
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
        return names.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
