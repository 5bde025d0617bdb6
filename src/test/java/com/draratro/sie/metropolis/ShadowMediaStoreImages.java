/*
 * Robolectric shadow for MediaStore.Images.Media.getBitmap that opens the URI through the given
 * resolver and decodes its bytes. Code that loads an image therefore gets that image's real pixels
 * and size.
 */
package com.draratro.sie.metropolis;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * The host's MediaStore.Images.Media.getBitmap: Robolectric's own gives a blank 100x100 bitmap,
 * Android decodes the image the URI points at, as here.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowMediaStoreImages {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        // The stream is closed once decoding ends. decodeStream returns null for bytes it cannot
        // decode, and a missing source throws from openInputStream.
        try (InputStream input = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(input);
        }
    }
}
