/*
 * Answers whether a group message image is already on disk. It rebuilds the id from type, url and
 * size through GroupMessageImages and checks for that id's png file, so it finds exactly the files
 * saved under the same four values.
 */
package com.alvilia.psxandroid;

import android.net.Uri;

import java.io.File;

/** Finds a group message image loaded before. */
public enum ImageCache {
    INSTANCE;

    /** "uri,id" of the image of that type, url and size, or null when it is not loaded yet. */
    public String find(String type, String url, int maxWidth, int maxHeight) {
        String id = GroupMessageImages.INSTANCE.getId(type, url, maxWidth, maxHeight);
        File file = GroupMessageImages.INSTANCE.getFile(id);
        // isFile is false for a missing path or a directory. The answer is the file uri, a comma,
        // then the id.
        return file.isFile() ? Uri.fromFile(file) + "," + id : null;
    }
}
