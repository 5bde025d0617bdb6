/*
 * Debug-only screen for setting the top JSON URL, a discovery name filter and the JSON check
 * interval. All three are stored in the default SharedPreferences before the normal launch intent
 * is started. Outside debug mode it closes at once. An intent carrying a data URI is stored as the
 * top URL and launched straight away without showing the screen.
 */
package com.alvilia.psxandroid.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.util.AppUtils;
import com.alvilia.psxandroid.util.DeviceUtil;

public class DebugMainActivity extends BaseActivity {

    private SharedPreferences prefs;

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActivity();
        // Checked first, so outside debug mode a deep link is not handled either.
        if (!DeviceUtil.isDebugMode()) {
            finish();
            return;
        }
        if (handleDeepLink(getIntent())) {
            finish();
            return;
        }
        setContentView(R.layout.layout_activity_debug_main);

        // ---[ SharedPreferences ]---
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // JsonURL
        if ("".equals(prefs.getString("TOP_JSON_URL", ""))) {
            // An empty or absent URL is replaced by the default before it is shown.
            prefs.edit().putString("TOP_JSON_URL", "https://app-start.example/app/top.json").commit();
        }

        EditText envText = (EditText) findViewById(R.id.connect_json_url);
        envText.setText(prefs.getString("TOP_JSON_URL", "https://app-start.example/app/top.json"));

        ((EditText) findViewById(R.id.filter_ps4_name)).setText(prefs.getString("KEY_DISCOVERY_FILTER_NAME", ""));

        // json version check interval
        ((EditText) findViewById(R.id.interval_text)).setText("" + prefs.getLong("KEY_JSON_CHECK_INTERVAL", 5400000L) / (60 * 1000));
    }

    @SuppressLint("CommitPrefEdits")
    public void onConnectButtonClick(final View view) {
        // Every click ends in finish(), including clicks on views other than the connect button.
        switch (view.getId()) {
        case R.id.connect_button:
            EditText et = (EditText) findViewById(R.id.connect_json_url);
            // Only a changed URL is written; if the field was cleared, the next check restores the
            // default, so the launch never sees an empty value.
            if (!et.getText().toString().equals(prefs.getString("TOP_JSON_URL", "https://app-start.example/app/top.json"))) {
                prefs.edit().putString("TOP_JSON_URL", et.getText().toString()).commit();
            }
            if ("".equals(prefs.getString("TOP_JSON_URL", ""))) {
                prefs.edit().putString("TOP_JSON_URL", "https://app-start.example/app/top.json").commit();
            }
            // Jsonを取得して、起動
            startActivity(AppUtils.createLaunchIntent(DebugMainActivity.this));
            break;
        default:
            break;
        }
        // Activityを切り替える
        finish();
    }

    @SuppressLint("CommitPrefEdits")
    public void onFilterButtonClick(final View v) {
        EditText filterText = (EditText) findViewById(R.id.filter_ps4_name);

        // Set stores the field text as it is, an empty value included; reset clears both the
        // stored filter and the field.
        switch (v.getId()) {
        case R.id.set_button:
            prefs.edit().putString("KEY_DISCOVERY_FILTER_NAME", filterText.getText().toString()).commit();
            break;
        case R.id.reset_button:
            prefs.edit().putString("KEY_DISCOVERY_FILTER_NAME", "").commit();
            filterText.setText("");
            break;
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void onIntervalButtonClick(final View v) {
        EditText intervalText = (EditText) findViewById(R.id.interval_text);

        switch (v.getId()) {
        case R.id.interval_set_button:
            try {
                // Minutes typed in the field are stored as milliseconds, e.g. 15 becomes 15 * 60 *
                // 1000 = 900000; text that is not a whole number clears the field and stores
                // nothing.
                long minute = Long.parseLong(intervalText.getText().toString());
                long millis = minute * 60 * 1000;
                prefs.edit().putLong("KEY_JSON_CHECK_INTERVAL", millis).commit();
            }
            catch (NumberFormatException nfe) {
                intervalText.setText("");
            }
            break;
        case R.id.interval_reset_button:
            // The default 5400000 ms is the 90 minutes shown in the field, since 5400000 / 60000 =
            // 90.
            prefs.edit().putLong("KEY_JSON_CHECK_INTERVAL", 5400000L).commit();
            intervalText.setText("" + 90L);
            break;
        }
    }

    /**
     * Extract topUrl from intent and store.
     *
     * @param intent
     *            Intent to extract from.
     * @return true if it has something to handle, false otherwise.
     */
    @SuppressLint("CommitPrefEdits")
    public boolean handleDeepLink(final Intent intent) {
        // The whole URI is stored as the top URL, whatever its scheme or host.
        Uri deepLink = null;
        if (intent != null) {
            deepLink = intent.getData();
            if (deepLink != null) {
                // Extract topUrl from intent and store
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("TOP_JSON_URL", deepLink.toString());

                // Request topJson check immediately along with deep link
                long now = 0;
                editor.putLong("KEY_JSON_CHECK_INTERVAL", now);

                // commit writes synchronously, so both values are stored before the launch intent
                // starts.
                editor.commit();

                startActivity(AppUtils.createLaunchIntent(this));
                // Returning true makes onCreate finish before any layout is set.
                return true;
            }
        }
        return false;
    }
}
