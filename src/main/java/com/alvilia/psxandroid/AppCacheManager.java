package com.alvilia.psxandroid;

import android.content.Context;

import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The page's cache files (saveCacheFile / returnCacheFile), by file name, in the app's cache folder. */
public enum AppCacheManager {
    INSTANCE;

    private static final String TAG = AppCacheManager.class.getSimpleName();

    private File folder;

    public void initialize(Context context) {
        folder = new File(context.getCacheDir(), "app_cache");
        folder.mkdirs();
    }

    public void saveCache(String fileName, String data) {
        try {
            OutputStream out = new FileOutputStream(new File(folder, new File(fileName).getName()));
            try {
                out.write(data.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.error(TAG, "saveCache:" + e.getMessage());
        }
    }

    /** The saved text, or null when there is none. */
    public String loadCache(String fileName) {
        File file = new File(folder, new File(fileName).getName());
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                return AppUtils.streamToString(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.error(TAG, "loadCache:" + e.getMessage());
            return null;
        }
    }

    public void clear() {
        File[] files = folder == null ? null : folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
