/*
 * Creates, publishes and deletes one JPEG entry in the shared MediaStore images collection.
 * createImageUri inserts the entry with IS_PENDING set, which keeps other apps from seeing it
 * while the photo is written. Afterwards commitImage clears the flag, or deleteImage removes the
 * entry when no photo is kept. The same Uri is passed through all three calls.
 */
package com.alvilia.psxandroid.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

/** A photo the camera app writes: a pending entry in the gallery, published or removed afterwards. */
public final class ImageFileHelper {

    private ImageFileHelper() {
    }

    public static Uri createImageUri(Context context) {
        ContentValues values = new ContentValues();
        // The display name is built from the current time in milliseconds.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        // The returned Uri is whatever the resolver gives back, null included if the insert is
        // refused; callers use it for commitImage or deleteImage.
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The photo is taken: it shows in the gallery. */
    public static void commitImage(Context context, Uri uri) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        // A null selection updates only the row the Uri points to.
        context.getContentResolver().update(uri, values, null, null);
    }

    public static void deleteImage(Context context, Uri uri) {
        context.getContentResolver().delete(uri, null, null);
    }
}
