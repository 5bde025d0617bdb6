package com.alvilia.psxandroid;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * Base of the old native screens. Their window setup keeps a phone screen in portrait; a tablet
 * variant applies its own settings after it (DeviceUtil.applyTabletSettings).
 */
public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CustomApplication.prepare(getApplicationContext());
        super.onCreate(savedInstanceState);
    }

    protected void initActivity() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
