/*
 * Fetches the top configuration JSON for an environment and adds a persisted cache around it. It
 * overrides three hooks of FetchOrLoadJsonTask: an OkHttp client whose cookies persist in
 * SharedPreferences, a cached body read through PersistentInfo, and a result hook that stores
 * bodies fetched from the network. The entry for environment e sits in the default preferences
 * under "top_config_" + e as {"data": body, "fetchedAt": millis}. It counts as expired once the
 * app start time is more than 90 minutes past fetchedAt.
 */
package com.draratro.sie.tesseract.prejsboot;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.draratro.sie.tesseract.NativeHelperReactModule;
import com.draratro.sie.tesseract.nativefetch.FetchOrLoadJsonTask;
import com.draratro.sie.tesseract.persistent.PersistentInfo;

import java.security.NoSuchAlgorithmException;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pre-fetch the top config for the PreBoot feature, as early as possible
 */

public class PrefetchTopJsonTask extends FetchOrLoadJsonTask {

    private Context mAppContext;
    private String mEnv;

    /**
     * Returns "" when isNpEnvNp reports the environment as "np"; otherwise it returns the name
     * plus a dot, ready to sit as a host label, e.g. "e1" gives "e1.".
     */
    private static String formatNpEnv(String npEnv) {
        String env = "";
        if (!isNpEnvNp(npEnv)) {
            env = npEnv + ".";
        }
        return env;
    }

    /**
     * Fills three format slots: the environment prefix in the host, the observer id in the path as
     * "__id__/" for other environments, or as the query "?deviceId=id" for "np". With no observer
     * id both id slots stay empty and the path ends in "top.json"; id "abc" under "np" gives a
     * path ending "top.json?deviceId=abc".
     */
    public static String getTopJsonUrl(Context context, String npEnv) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        String env = formatNpEnv(npEnv);
        String observerId = getObserverId(context);
        String observerIdWithUnderscore = "";
        String deviceId = "";
        if (!TextUtils.isEmpty(observerId)) {
            // Compared ignoring case, so "NP" takes the query-parameter form too.
            if (npEnv.equalsIgnoreCase("np")) {
                // "np" env: pass the id as a deviceId query parameter
                deviceId = "?deviceId=" + observerId;
            } else {
                // other envs: put the id into the path
                observerIdWithUnderscore = "__" + observerId + "__/";
            }
        }
        return String.format("https://theia.%sdl.playstation.net/tesseract/config/%stop.json%s", env, observerIdWithUnderscore, deviceId);
    }


    public PrefetchTopJsonTask(Context appContext, String url, String npEnv) {
        super(url);

        mAppContext = appContext;
        mEnv = npEnv;
    }

    /**
     * Starts from React Native's default client through newBuilder and changes only the cookie
     * jar, so cookies survive across launches.
     */
    @Override
    protected OkHttpClient createNetworkClient() {
        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(mAppContext));

        OkHttpClient originClient = OkHttpClientProvider.createClient();

        return originClient.newBuilder()
                .cookieJar(cookieJar)
                .build();
    }

    @Override
    protected String readFromCache() throws JSONException {
        return readCachedTopJson();
    }

    private String getCacheKey() {
        String key = "top_config_" + mEnv;
        return key;
    }


    /**
     * Returns null when nothing is stored. fetchedAt is saved as a number and read back through
     * getString, which JSONObject converts to text before parsing. Example: fetchedAt 1,000,000
     * gives a limit of 1,000,000 + 5,400,000 = 6,400,000, so an app start at 6,400,001 deletes the
     * entry and returns null. Because app start time is compared, not the current time, an entry
     * fresh at launch stays usable for the whole session.
     */
    private String readCachedTopJson() throws JSONException {
        String latestJson = null;
        String key = getCacheKey();
        String existing = PersistentInfo.INSTANCE.getPersistentData(mAppContext, null, key);
        if (TextUtils.isEmpty(existing)) {
            return null;
        }
        JSONObject json = new JSONObject(existing);
        long fetchedAt = Long.parseLong(json.getString("fetchedAt"));
        // if over 90 minutes, remove expired data
        if (NativeHelperReactModule.getAppStartTime() > fetchedAt + 90 * 60 * 1000) {
            PersistentInfo.INSTANCE.removePersistentData(mAppContext, null, key);
            return null;
        }
        latestJson = json.getString("data");

        return latestJson;
    }

    /**
     * Only network results are written back, so serving the cached body never refreshes fetchedAt.
     * The saved timestamp is the current time, not the app start time.
     */
    @Override
    protected void updateResult(Bundle bundle) throws JSONException {
        super.updateResult(bundle);

        if (bundle.getBoolean("fromNetwork")) {
            String data = bundle.getString("body");
            String key = getCacheKey();
            try {
                JSONObject saveData = new JSONObject();
                saveData.put("data", data);
                saveData.put("fetchedAt", System.currentTimeMillis());

                String dataString = saveData.toString();
                PersistentInfo.INSTANCE.setPersistentData(mAppContext, dataString, null, key);
            } catch (JSONException e) {
                throw e;
            }
        }
    }

    private static String getObserverId(Context context) {
        return null;
    }

    private static boolean isNpEnvNp(String npEnv) {
        return true;
    }

}
