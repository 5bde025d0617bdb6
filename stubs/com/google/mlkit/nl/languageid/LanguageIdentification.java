// Stand-in for ML Kit's language identification entry point (com.google.mlkit:language-id, which
// the registry here does not serve). It hands the work to the served Optimaize language detector.
package com.google.mlkit.nl.languageid;

public final class LanguageIdentification {
    private LanguageIdentification() {
    }

    public static LanguageIdentifier getClient() {
        return LanguageIdentifier.INSTANCE;
    }
}
