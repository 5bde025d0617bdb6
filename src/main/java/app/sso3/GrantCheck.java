/*
 * Decides once, at construction, whether a caller is allowed, by passing the package name and the
 * "EUf" value from a request bundle to the configured allow list. The result is fixed for the
 * object's life and read back through isAllowed.
 */
package app.sso3;

import android.os.Bundle;

import com.draratro.snei.np.android.sso.service.ConfigHolder;

public class GrantCheck
{
    private final boolean allowed;
    private final boolean forced;

    public GrantCheck(Bundle extras, boolean forced)
    {
        String packageName = "";
        String region = "";

        // With null extras both values stay empty strings and the allow-list check still runs.
        if (extras != null)
        {
            packageName = extras.getString("androidPackageName", "");
            region = extras.getString("EUf", "");
        }
        this.allowed = ConfigHolder.getConfig().getAllowList().checkCaller(packageName, region);
        this.forced = forced;
    }

    public boolean isAllowed()
    {
        return this.allowed;
    }
}
