/*
 * An AsyncTaskLoader that fetches and decodes the image on a worker thread and starts a fresh load
 * each time it starts. Callers read getBitmap and getFormat after a 0 code. Each decode attempt
 * overwrites bitmap, even with null, while format changes only on success and otherwise keeps its
 * previous value.
 */
package com.alvilia.psxandroid.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Loads the photo viewer's image: GETs its url with the given request headers and decodes it; the format is
 * the answer's image type ("png", "jpeg" ...). The result code: 0 loaded, 1 the server refused it (not HTTP
 * 200) or it is no image, 2 no connection.
 */
public class ImageLoader extends AsyncTaskLoader<Integer> {

    private final String url;
    private final Map<String, String> headers;
    private Bitmap bitmap;
    private String format;

    public ImageLoader(Context context, String url, Map<String, String> headers) {
        super(context);
        this.url = url;
        this.headers = headers;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Integer loadInBackground() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // headers is iterated without a check, so it must not be null; pass an empty map to
            // send no headers.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (connection.getResponseCode() != 200) {
                return 1;
            }
            String type = connection.getContentType();
            // try-with-resources closes the stream even if decoding throws.
            try (InputStream in = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null) {
                return 1;
            }
            // The format is the content type after "image/", so image/png gives png, and a missing
            // or non-image type gives jpeg.
            format = type != null && type.startsWith("image/") ? type.substring(6) : "jpeg";
            return 0;
        } catch (IOException e) {
            // Any I/O failure, including an unknown host or a timeout, maps to 2.
            return 2;
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getFormat() {
        return format;
    }
}
