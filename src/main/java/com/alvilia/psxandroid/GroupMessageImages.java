/*
 * Keeps one shared folder under the app's cache for group message images. Each image's file is
 * named after a short id built from its type, url and size, so a writer and ImageCache reach the
 * same file from the same four values. initialize must run before getFile, since the folder is
 * null until then; clear empties the folder but keeps it.
 */
package com.alvilia.psxandroid;

import android.content.Context;

import java.io.File;

/** The folder of group message images loaded for the page (GroupImageLoader writes, ImageCache finds them). */
public enum GroupMessageImages {
    INSTANCE;

    private File folder;

    public void initialize(Context context) {
        // mkdirs returns false when the folder already exists, and that result is not checked.
        folder = new File(context.getCacheDir(), "group_message_images");
        folder.mkdirs();
    }

    /** The id of an image: its type, url and largest size. */
    public String getId(String type, String url, int maxWidth, int maxHeight) {
        // The four values are joined as type, newline, url, newline, then width "x" height, e.g.
        // "t\nu\n100x50", and the String hash is written in hex. A negative hash gives eight hex
        // digits with no minus sign. Two inputs can share one id, since the hash has only 32 bits.
        return Integer.toHexString((type + "\n" + url + "\n" + maxWidth + "x" + maxHeight).hashCode());
    }

    public File getFile(String id) {
        return new File(folder, id + ".png");
    }

    public void clear() {
        // Before initialize the folder is null and nothing is deleted; a file whose delete fails
        // is left in place.
        File[] files = folder == null ? null : folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
