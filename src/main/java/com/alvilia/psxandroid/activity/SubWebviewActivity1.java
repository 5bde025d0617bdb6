/*
 * Subclass of SubWebviewActivity that only returns its own simple class name from getName.
 */
package com.alvilia.psxandroid.activity;

public class SubWebviewActivity1 extends SubWebviewActivity {

    @Override
    protected String getName() {
        return SubWebviewActivity1.class.getSimpleName();
    }

}
