/*
 * Passes the resolver and a static, shared list holding BrowserActivity then
 * BrowserFallbackActivity to the DependentActivityMap constructor; the list is filled once, when
 * the class loads.
 */
package jalvenix;

import auth.ui.BrowserActivity;
import auth.ui.BrowserFallbackActivity;
import core.ActivityResolver;
import sso.DependentActivityMap;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

final class BrowserActivityRegistry extends DependentActivityMap {
    private static final List<Class<? extends Activity>> activityClasses = new ArrayList<>();

    static {
        activityClasses.add(BrowserActivity.class);
        activityClasses.add(BrowserFallbackActivity.class);
    }

    public BrowserActivityRegistry(final ActivityResolver resolver) {
        super(resolver, activityClasses);
    }

}
