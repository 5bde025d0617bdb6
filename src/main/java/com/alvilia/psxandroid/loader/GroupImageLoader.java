/*
 * An AsyncTaskLoader: onStartLoading forces a fresh load every time, and loadInBackground does the
 * request, decode, scaling and PNG write on a worker thread. The image id comes from
 * GroupMessageImages using the request's type, url and both limits, and the target file comes from
 * that id. Callers read getResult after a 0 code.
 */
package com.alvilia.psxandroid.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.alvilia.psxandroid.GroupImageResult;
import com.alvilia.psxandroid.GroupMessageImages;
import com.alvilia.psxandroid.ImageRequest;
import com.alvilia.psxandroid.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * Loads a group message image for the page: GETs its url (the request's parameters as headers),
 * scales it within the largest size asked and keeps it in GroupMessageImages. The result code:
 * 0 loaded, 2 no network, 3 rate limited (HTTP 429), 4 access token expired (HTTP 401), 1 other.
 */
public class GroupImageLoader extends AsyncTaskLoader<Integer> {

    private static final String TAG = GroupImageLoader.class.getSimpleName();

    private final ImageRequest request;
    /**
     * Set only when a load succeeds; a failed load leaves it as it was, which is null if nothing
     * has succeeded yet.
     */
    private GroupImageResult result;

    public GroupImageLoader(Context context, ImageRequest request) {
        super(context);
        this.request = request;
    }

    @Override
    protected void onStartLoading() {
        // Starts a new load each time the loader starts, without delivering an earlier code first.
        forceLoad();
    }

    @Override
    public Integer loadInBackground() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            if (request.getParameters() != null) {
                for (Map.Entry<String, String> parameter : request.getParameters().entrySet()) {
                    connection.setRequestProperty(parameter.getKey(), parameter.getValue());
                }
            }
            int status = connection.getResponseCode();
            // 401 and 429 get their own codes before any other non-200 status is mapped to 1, so
            // 404 or 500 give 1.
            if (status == 401) {
                return 4;
            }
            if (status == 429) {
                return 3;
            }
            if (status != 200) {
                return 1;
            }
            InputStream in = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // decodeStream gives null for data that is not a decodable image, and that is reported
            // as 1.
            if (bitmap == null) {
                return 1;
            }
            String id = GroupMessageImages.INSTANCE.getId(request.getType(), request.getUrl(), request.getMaxWidth(), request.getMaxHeight());
            File file = GroupMessageImages.INSTANCE.getFile(id);
            FileOutputStream out = new FileOutputStream(file);
            // Always written as PNG, whatever the source format; PNG ignores the quality value of
            // 100.
            scaled(bitmap).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            result = new GroupImageResult();
            result.uri = Uri.fromFile(file).toString();
            result.id = id;
            return 0;
        } catch (UnknownHostException e) {
            return 2;
        } catch (IOException e) {
            Logger.error(TAG, "load: " + e);
            return 1;
        }
    }

    public GroupImageResult getResult() {
        return result;
    }

    /**
     * Takes the smaller of the width and height ratios, capped at 1, so images only shrink and
     * keep their aspect, and a limit of 0 or less is ignored. For example, 800x600 with limits of
     * 400x400 gives min(0.5, 0.667) = 0.5, which is 400x300, and a 200x100 image is returned as it
     * is.
     */
    private Bitmap scaled(Bitmap bitmap) {
        float scale = 1f;
        if (request.getMaxWidth() > 0) {
            scale = Math.min(scale, (float) request.getMaxWidth() / bitmap.getWidth());
        }
        if (request.getMaxHeight() > 0) {
            scale = Math.min(scale, (float) request.getMaxHeight() / bitmap.getHeight());
        }
        // Each side is rounded and kept at least 1 pixel, so a 1000x2 image at scale 0.1 becomes
        // 100x1 rather than 100x0.
        return scale >= 1f ? bitmap : Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
