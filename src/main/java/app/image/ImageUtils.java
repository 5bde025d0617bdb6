/*
 * Loads images from Uris, rotates them upright from EXIF data, and writes reduced copies to files.
 * loadBitmap decodes via MediaStore, then getExifRotation supplies degrees for rotateBitmap, which
 * may recycle the decoded bitmap. saveThumbnail writes a centre-cropped 160-pixel square,
 * compressUnderLimit re-encodes at shrinking sizes until the file is under a size limit, and
 * getCompressFormat chooses a format those writers can take.
 */
package app.image;

import util.StringUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;

public class ImageUtils {

    public ImageUtils() {
    }

    public static Bitmap loadBitmap(Context context, Uri uri) throws IOException {
        // 这个可能会抛出 IOException
        Bitmap bitmap;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (IOException exception) {
            throw new IOException("getBitmap error.");
        }
        int rotation = getExifRotation(context, uri);
        return rotateBitmap(bitmap, rotation);
    }

    @WorkerThread
    private static int getExifRotation(Context context, Uri uri) {
        // Opens the Uri a second time to read EXIF data and returns degrees of rotation; if the
        // stream cannot be opened or parsed it falls back to 0, meaning no rotation.
        if (context != null && !StringUtils.isEmpty(uri.toString())) {
            ExifInterface exif;
            try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                exif = new ExifInterface(new BufferedInputStream(is));
            } catch (IOException e) {
                return 0;
            }
            // A missing tag defaults to 1, upright; any value other than 3, 6 or 8, mirrored ones
            // included, yields 0 and leaves the image unrotated.
            int orientation = exif.getAttributeInt("Orientation", 1);
            switch(orientation) {
                case 3:
                    return 180;
                case 6:
                    return 90;
                case 8:
                    return 270;
                default:
                    return 0;
            }
        } else {
            return -1;
        }
    }

    @Nullable
    @WorkerThread
    private static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        if (bitmap == null) {
            return null;
        } else {
            Matrix matrix = new Matrix();
            // Rotation 0 returns the input bitmap itself; otherwise a filtered rotated copy is
            // made, with width and height swapped for 90 or 270.
            if (orientation != 0) {
                matrix.reset();
                matrix.postRotate(orientation);
                Bitmap nBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // The source is recycled once copied, so callers must not reuse the bitmap they
                // passed in after a rotation.
                bitmap.recycle();
                bitmap = nBitmap;
            }

            return bitmap;
        }
    }

    public static boolean saveThumbnail(Bitmap original, CompressFormat compressFormat, File outputFile) {
        if (original == null) {
            return false;
        } else {
            // Scales so the shorter side becomes 160: for 320x240 the scale is 160/240 ≈ 0.667,
            // giving 213x160 after truncation.
            double scale = 160.0D / (original.getWidth() >= original.getHeight() ? original.getHeight() : original.getWidth());
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, (int)(original.getWidth() * scale), (int)(original.getHeight() * scale), true);
            int left = 0;
            int top;
            // Centres the crop on the longer side: 213x160 gives left = (213 - 160) / 2 = 26 and
            // top = 0.
            if (scaledBitmap.getWidth() >= scaledBitmap.getHeight()) {
                left = (scaledBitmap.getWidth() - scaledBitmap.getHeight()) / 2;
                top = 0;
            } else {
                top = (scaledBitmap.getHeight() - scaledBitmap.getWidth()) / 2;
            }

            Bitmap thumbnail = Bitmap.createBitmap(scaledBitmap, left, top, 160, 160);
            FileOutputStream out = null;

            try {
                out = new FileOutputStream(outputFile);
                thumbnail.compress(compressFormat, 100, out);
            } catch (IOException | SecurityException e) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException closeException) {
                    }
                }
                return false;
            } catch (Throwable e) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException closeException) {
                    }
                }
                throw e;
            }

            // A failed close counts as a failed save
            try {
                out.close();
            } catch (IOException e) {
                return false;
            }
            return true;
        }
    }

    /**
     * Re-encodes at quality 100 with the longer side fitted to 768, then 640, 512, 256 and 128
     * pixels, rewriting outputFile on each pass; returns false on a write or close failure, and
     * true even if the 128 pass is still over the limit.
     */
    @WorkerThread
    public static boolean compressUnderLimit(Bitmap original, CompressFormat compressFormat, File outputFile) {
        if (original == null) {
            return false;
        } else {
            int[] widths = new int[]{768, 640, 512, 256, 128};
            boolean success = true;

            for(int i = 0; i < widths.length; ++i) {
                int sWidth = widths[i];
                // Scale uses the longer side: a 2000x1000 original at 768 gives 768/2000 = 0.384,
                // so 768x384.
                double scale = (double)sWidth / (original.getWidth() >= original.getHeight() ? original.getWidth() : original.getHeight());
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, (int)(original.getWidth() * scale), (int)(original.getHeight() * scale), true);
                FileOutputStream out = null;

                try {
                    out = new FileOutputStream(outputFile);
                    scaledBitmap.compress(compressFormat, 100, out);
                } catch (IOException | SecurityException e) {
                    success = false;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            success = false;
                        }
                    }

                }

                // Try the next smaller size only while the file is still too large
                if (outputFile.length() < 1048576L || !success) {
                    // The limit is 1,048,576 bytes (1 MiB); a failed pass also stops the loop, so
                    // no smaller size is tried.
                    break;
                }
            }

            return success;
        }
    }

    /**
     * Returns null when context is null or the Uri string is empty. Content Uris are typed by the
     * resolver's MIME type, others by the path's extension; only png, in any case, gives PNG, and
     * anything else, unknown types included, gives JPEG.
     */
    public static CompressFormat getCompressFormat(Context context, Uri uri) {
        if (context != null && !StringUtils.isEmpty(uri.toString())) {
            String extension;
            if (Objects.equals(uri.getScheme(), "content")) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
            } else {
                extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
            }

            if (extension == null) {
                return CompressFormat.JPEG;
            } else {
                return "png".equals(extension.toLowerCase(Locale.ENGLISH)) ? CompressFormat.PNG : CompressFormat.JPEG;
            }
        } else {
            return null;
        }
    }
}
