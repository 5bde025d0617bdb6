package com.alvilia.psxandroid.util;

import java.util.Locale;

/** The language the page chose, as the process's default locale. */
public final class LocaleSettings {

    private LocaleSettings() {
    }

    public static void setLocale(String language, String country) {
        if (language != null) {
            Locale.setDefault(new Locale(language, country == null ? "" : country));
        }
    }
}
