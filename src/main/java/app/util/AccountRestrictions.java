/*
 * Reports whether the current user is barred from modifying accounts, by reading the
 * DISALLOW_MODIFY_ACCOUNTS restriction from UserManager and treating an absent flag as false.
 */
package app.util;

import android.content.Context;
import android.os.Bundle;
import android.os.UserManager;

public class AccountRestrictions {

    public static boolean isAccountModificationDisabled(Context context) {
        UserManager manager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        final Bundle restrictions = manager.getUserRestrictions();
        return restrictions.getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS, false);
    }
}
