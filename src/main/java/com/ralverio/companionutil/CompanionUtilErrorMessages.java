/*
 * Turns a login or session error code into text for the user. The code is first mapped into the
 * 0x80F8 range. Two detail codes get their own strings, and any other code gets a generic text
 * with the mapped code in hex.
 */
package com.ralverio.companionutil;

import android.content.Context;

/** The message an error shows: a network error, a lost session, a wrong PIN, or the console's failure. */
public final class CompanionUtilErrorMessages {
    private CompanionUtilErrorMessages() {
    }

    public static String getMessage(Context context, int code) {
        switch (CompanionUtilErrorCodeMapper.map(code)) {
            case 0x80F80801:
                return text(context, "error_network_connection");
            case 0x80F80803:
                return text(context, "comp_error_disconnected");
            default:
                // Example: code 2050 maps to 0x80F80901, so the message ends in " (80F80901)".
                return text(context, "comp_error_connect") + " (" + Integer.toHexString(CompanionUtilErrorCodeMapper.map(code)).toUpperCase() + ")";
        }
    }

    /** The message of a login the user may retry (a wrong number entered). */
    public static String getRetryMessage(Context context, int code) {
        // Codes 23 and 26 are checked before mapping, because the mapper would turn them into
        // 0x80F80901.
        return code == 23 || code == 26 ? text(context, "comp_error_wrong_number_entered") : getMessage(context, code);
    }

    private static String text(Context context, String name) {
        // Every name gets the prefix com_ralverio_companionutil_msg_; for example,
        // error_network_connection becomes
        // com_ralverio_companionutil_msg_error_network_connection.
        return context.getString(ResourceLocator.getIdentifier(context, "string", "com_ralverio_companionutil_msg_" + name));
    }
}
