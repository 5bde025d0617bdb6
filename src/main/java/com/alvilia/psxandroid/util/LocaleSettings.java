/*
 * Records a chosen language and country in static fields and makes them the JVM's default Locale.
 * Readers get the last values set, or null before any call.
 */
package com.alvilia.psxandroid.util;

import java.util.Locale;

/** The language the page chose, as the process's default locale. */
public final class LocaleSettings {

    private static String language;
    private static String country;

    private LocaleSettings() {
    }

    /** The page's language, null until it chose one. */
    public static String getLanguage() {
        return language;
    }

    public static String getCountry() {
        return country;
    }

    public static void setLocale(String language, String country) {
        LocaleSettings.language = language;
        LocaleSettings.country = country;
        // A null language still stores null in both fields but leaves the default locale as it
        // was. A null country becomes an empty country, so ("fr", null) sets the plain French
        // locale.
        if (language != null) {
            Locale.setDefault(new Locale(language, country == null ? "" : country));
        }
    }
}
