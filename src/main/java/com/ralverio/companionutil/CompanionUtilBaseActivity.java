/*
 * Lets the library's screens find resources by name at run time: each helper fixes one resource
 * type (layout, id, string, anim or drawable) and asks ResourceLocator, with this activity as the
 * context.
 */
package com.ralverio.companionutil;

import android.app.Activity;

/** The library's screens: their layouts, views, strings, animations and drawables found by name. */
public class CompanionUtilBaseActivity extends Activity {

    protected int getLayoutId(String name) {
        return ResourceLocator.getIdentifier(this, "layout", name);
    }

    protected int getViewId(String name) {
        return ResourceLocator.getIdentifier(this, "id", name);
    }

    protected int getStringId(String name) {
        return ResourceLocator.getIdentifier(this, "string", name);
    }

    protected int getAnimId(String name) {
        return ResourceLocator.getIdentifier(this, "anim", name);
    }

    protected int getDrawableId(String name) {
        return ResourceLocator.getIdentifier(this, "drawable", name);
    }
}
