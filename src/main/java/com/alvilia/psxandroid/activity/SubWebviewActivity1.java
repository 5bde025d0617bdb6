package com.alvilia.psxandroid.activity;

import com.alvilia.psxandroid.BaseWebViewActivity;

public class SubWebviewActivity1 extends BaseWebViewActivity {

    /**
     * Each subclass reports its own simple name to the shared base.
     */
    @Override
    protected String getName() {
        return SubWebviewActivity1.class.getSimpleName();
    }

}
