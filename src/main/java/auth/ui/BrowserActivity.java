package auth.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import library.LibraryGlobal;

/**
 * The browser sign-in screen of the WEB_BROWSER delegate: opens the page of "GnH" in the browser;
 * the redirect comes back through BrowserFallbackActivity as a new intent carrying it, which is
 * handed to the waiting task ("MPc"). Back in front without a redirect, the user left the page:
 * user cancel (-2146500607 under "pD3").
 */
public class BrowserActivity extends Activity {
    private boolean browserStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            browserStarted = savedInstanceState.getBoolean("EGH", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!browserStarted) {
            browserStarted = true;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("GnH"))));
        } else {
            Bundle error = new Bundle();
            error.putInt("pD3", -2146500607);
            LibraryGlobal.getInstance().deliverError(error);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null) {
            Bundle response = new Bundle();
            response.putString("MPc", intent.getData().toString());
            LibraryGlobal.getInstance().deliverSuccess(response);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("EGH", browserStarted);
    }
}
