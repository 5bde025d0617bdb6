/*
 * Normalizes reason codes: any code that CommonReasonCode.shouldReplaceToUserCanceled selects
 * becomes the single USER_CANCELED value, and every other code passes through unchanged.
 */
package errors;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;

/**
 * Reason codes as the flow reports them.
 */
public final class ErrorEncoder {
    private static final int USER_CANCELED = -2146500607;

    private ErrorEncoder() {
    }

    /** The code, with the other user-cancel codes reported as the one user-cancel code. */
    public static int encode(int reasonCode) {
        return CommonReasonCode.shouldReplaceToUserCanceled(reasonCode) ? USER_CANCELED : reasonCode;
    }
}
