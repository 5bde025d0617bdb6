/*
 * Moves images between the page's Base64 text and the device. getEncodedData and
 * encodeBase64Resized read a content uri into Base64, shrinking it to a byte limit when needed.
 * save decodes the page's Base64 into a bitmap, and saveImage writes that bitmap into the gallery
 * through MediaStore. getType and getExtension derive the type from the content resolver's MIME
 * type.
 */
package com.alvilia.psxandroid;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Images between the page (Base64) and the device (content uris, the gallery). */
public class ImageSaver {

    private final Context context;

    public ImageSaver(Context context) {
        this.context = context;
    }

    /** The image's type ("png", "jpeg" ...) from its MIME type. */
    public static String getType(Uri uri, ContentResolver resolver) {
        String mime = resolver.getType(uri);
        // Takes what follows the first slash, so "image/png" gives "png"; a MIME type without a
        // slash is returned whole, since indexOf gives -1.
        return mime == null ? null : mime.substring(mime.indexOf('/') + 1);
    }

    /** The file extension of the image's MIME type ("png", "jpg" ...). */
    public static String getExtension(Uri uri, ContentResolver resolver) {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
    }

    /** The image's bytes as Base64 (no line breaks). */
    public String getEncodedData(Uri uri, ContentResolver resolver) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Stops when read returns 0 or less (-1 at the end of the stream), so the whole
            // content is held in memory before encoding.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
    }

    /**
     * The image as Base64 of at most maxSize bytes: as it is when it fits, else (or when reduce asks) as JPEG of
     * falling quality, then of halved sides, until it fits; "error:..." when it does not decode.
     */
    public String encodeBase64Resized(Uri uri, ContentResolver resolver, boolean reduce, int maxSize) throws IOException {
        String whole = getEncodedData(uri, resolver);
        // Measures the raw size by decoding the Base64 back. With maxSize 500000, a 300000-byte
        // image is returned as read, in its own format, while reduce=true always re-encodes it as
        // JPEG.
        if (!reduce && Base64.decode(whole, Base64.NO_WRAP).length <= maxSize) {
            return whole;
        }
        Bitmap bitmap;
        try (InputStream in = resolver.openInputStream(uri)) {
            // The uri is opened a second time because getEncodedData has already used up and
            // closed its own stream.
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) {
            return "error:unknown format";
        }
        // Quality runs 90, 70, 50, 30. When it would fall to 10, the bitmap is halved (1000x600
        // becomes 500x300, with no side below 1) and quality starts again at 90.
        for (int quality = 90; ; quality -= 20) {
            if (quality < 30) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 2), Math.max(1, bitmap.getHeight() / 2), true);
                quality = 90;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            // At 1x1 the loop stops whatever the size, so the result can still exceed maxSize;
            // otherwise the first attempt that fits is returned.
            if (out.size() <= maxSize || bitmap.getWidth() == 1 && bitmap.getHeight() == 1) {
                return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            }
        }
    }

    /** The page's Base64 image as a bitmap (null if it does not decode). */
    public Object save(String format, String data) {
        // Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException rather
        // than return null. The result is a Bitmap typed as Object, which saveImage casts back.
        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Puts the page's Base64 image into the gallery. */
    public boolean saveImage(String format, String data) {
        Object bitmap = save(format, data);
        // Only a non-null bitmap is cast and written; true means the gallery entry was created and
        // its bytes written.
        return bitmap != null && saveImage(format, (Bitmap) bitmap) != null;
    }

    /** Puts the bitmap into the gallery as PNG ("png") or JPEG; its uri, or null. */
    public String saveImage(String format, Bitmap bitmap) {
        // Any format other than "png", in any case, is written as JPEG, so "gif" gives a .jpg
        // file.
        boolean png = "png".equalsIgnoreCase(format);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + (png ? ".png" : ".jpg"));
        values.put(MediaStore.Images.Media.MIME_TYPE, png ? "image/png" : "image/jpeg");
        ContentResolver resolver = context.getContentResolver();
        // Insert creates the gallery entry first; a null uri means the provider refused it and
        // nothing is written.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
            return uri.toString();
        } catch (IOException | RuntimeException e) {
            // Removes the entry made by insert, so a failed write leaves no empty image in the
            // gallery.
            resolver.delete(uri, null, null);
            return null;
        }
    }
}
