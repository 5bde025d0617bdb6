/*
 * Static helpers that split a reason code into an upper-16-bit category and a lower code, and
 * match fixed cancel codes.
 */
package com.draratro.snei.np.android.sso.share.data;

/**
 * Defines utility methods for reason codes
 */
public class CommonReasonCode{

	public static int getCategory(final int reasonCode) {
		// Clears the low 16 bits, so 0x80050003 gives 0x80050000.
		return reasonCode & 0xffff0000;
	}

	public static boolean isUserCancel(final int reasonCode) {
		return reasonCode == -2147282870
				|| reasonCode == -2146500607
				|| reasonCode == -2146238358;
	}

	public static boolean shouldReplaceToUserCanceled(final int reasonCode) {
		return reasonCode == -2147282870
				|| reasonCode == -2146238358;
	}

	public static int makeReasonCode(final int category, final int code) {
		return category | code;
	}

}
