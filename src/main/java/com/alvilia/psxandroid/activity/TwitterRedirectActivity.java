/*
 * Receives a Twitter callback URI, takes its oauth_verifier query parameter and passes it to the
 * main activity as an extra, then closes without showing anything.
 */
package com.alvilia.psxandroid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.util.ActivityResolver;

public class TwitterRedirectActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceStage)
    {
        super.onCreate(savedInstanceStage);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        String sOAuthVerifier = null;
        Intent intent = getIntent();
        // Only data URIs that start with this callback prefix are read; any other intent leaves
        // the verifier null.
        if ((null != intent) && (null != intent.getData()) && intent.getData().toString().startsWith("com.alvilia.psxandroid.scecompcall://twitter")) {
            sOAuthVerifier = intent.getData().getQueryParameter("oauth_verifier");
        }

        if (null != sOAuthVerifier) {
            // REORDER_TO_FRONT brings an already running main activity to the front instead of
            // creating another instance.
            Intent intentLaunch = new Intent(this, ActivityResolver.resolveMainActivity(this));
            intentLaunch.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intentLaunch.putExtra("oauth_verifier", sOAuthVerifier);
            startActivity(intentLaunch);
        }

        // Finishes in every case, whether or not a verifier was found.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
