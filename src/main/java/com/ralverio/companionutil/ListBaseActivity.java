/*
 * Gives list activities resource ids looked up by name through ResourceLocator, so the library's
 * screens use the host app's resources; an unknown name yields 0, as Resources.getIdentifier does.
 */
package com.ralverio.companionutil;

import android.app.ListActivity;

/** The library's list screens: their layouts, views and strings found by name. */
public class ListBaseActivity extends ListActivity {

    protected int getLayoutId(String name) {
        return ResourceLocator.getIdentifier(this, "layout", name);
    }

    protected int getViewId(String name) {
        return ResourceLocator.getIdentifier(this, "id", name);
    }

    protected int getStringId(String name) {
        return ResourceLocator.getIdentifier(this, "string", name);
    }
}
