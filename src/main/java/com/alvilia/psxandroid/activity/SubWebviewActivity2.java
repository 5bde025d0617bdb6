package com.alvilia.psxandroid.activity;

import com.alvilia.psxandroid.BaseWebViewActivity;

public class SubWebviewActivity2 extends BaseWebViewActivity {

    /**
     * Each subclass reports its own simple name to the shared base.
     */
    @Override
    protected String getName() {
        return SubWebviewActivity2.class.getSimpleName();
    }

}
