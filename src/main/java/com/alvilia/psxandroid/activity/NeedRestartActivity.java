/*
 * Shows the layout_activity_need_restart screen after initActivity and logs its creation and
 * destruction. Pressing Back sends the whole task to the background instead of finishing this
 * activity.
 */
package com.alvilia.psxandroid.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.alvilia.psxandroid.BaseActivity;
import com.alvilia.psxandroid.R;
import com.alvilia.psxandroid.util.Logger;

public class NeedRestartActivity extends BaseActivity {

    private static final String logTag = NeedRestartActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(logTag, "onCreate");
        initActivity();
        setContentView(R.layout.layout_activity_need_restart);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;
        // Only the key-down of Back is consumed and moves the task back; its key-up and all other
        // keys go through normal dispatch.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            moveTaskToBack(true);
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i(logTag, "onDestroy");
    }
}
