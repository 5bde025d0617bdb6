/*
 * Folds every error code into the library's 0x80F8xxxx range.
 */
package com.ralverio.companionutil;

/**
 * An error as the library returns it: codes of the 0x80F8xxxx range stay; a console's login code
 * or the app's own timeouts (2050, 2051) become the session-failed detail 0x80F80901.
 */
public final class CompanionUtilErrorCodeMapper {
    private CompanionUtilErrorCodeMapper() {
    }

    public static int map(int code) {
        // The upper 16 bits decide: 0x80F80803 is kept as it is, while 2050 (0x802) becomes
        // 0x80F80901.
        return (code & 0xFFFF0000) == 0x80F80000 ? code : 0x80F80901;
    }
}
