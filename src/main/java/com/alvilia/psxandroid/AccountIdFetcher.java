package com.alvilia.psxandroid;

import android.os.Handler;
import android.os.Looper;

import com.alvilia.psxandroid.account.AccountIdListener;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.Logger;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the sign-in server for the account id of an access token (its token info, user_id), in the
 * background; the listener hears it on the main thread. The server is the environment's address.
 */
public enum AccountIdFetcher {
    INSTANCE;

    private static final String TAG = AccountIdFetcher.class.getSimpleName();

    public void fetch(final String token, final String environment, final AccountIdListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(environment + "/oauth/token/" + token).openConnection();
                    InputStream in = connection.getInputStream();
                    final String accountId = new JSONObject(AppUtils.streamToString(in)).getString("user_id");
                    in.close();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAccountIdChanged(accountId);
                        }
                    });
                } catch (Exception e) {
                    Logger.error(TAG, "fetch: " + e);
                }
            }
        }, TAG).start();
    }
}
