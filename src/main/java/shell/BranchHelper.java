/*
 * A single static call that has PSMBranchModule obtain its auto instance for the given Context.
 */
package shell;

import android.content.Context;

import com.ralverio.branch.PSMBranchModule;

public class BranchHelper {
    public static void initBranch(Context context) {
        PSMBranchModule.getAutoInstance(context);
    }
}
