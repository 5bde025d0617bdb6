package com.draratro.sie.react.util;

import android.content.res.AssetManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {

    /**
     * Copy a file in Assets folder to somewhere else.
     *
     * @param assetsManager Assets Manager. Obtained by context.getAssets().
     * @param fromPath      File path inside Assets
     * @param toFile        Destination file's path
     * @throws IOException
     */
    public static void copyAssetToStorage(AssetManager assetsManager, String fromPath, File toFile) throws IOException {
        InputStream in = null;
        FileOutputStream out = null;

        try {
            in = assetsManager.open(fromPath);

            // Opening with append set to false truncates an existing destination, so a shorter
            // asset never leaves stale bytes from an earlier, longer copy at the end.
            out = new FileOutputStream(toFile, false);

            byte[] buffer = new byte[4096];
            int nbytes;
            while ((nbytes = in.read(buffer)) != -1) {
                out.write(buffer, 0, nbytes);
            }

            out.flush();

        } finally {
            // Each stream is closed on its own and close errors are swallowed, so an IOException
            // from open, read or write is the one the caller sees.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (final IOException ioe) {
            // ignore
        }
    }

}
