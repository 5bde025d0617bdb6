/*
 * Keeps the web view's user agent string in step with a product name, version and app locale. Each
 * setter stores a new value only when it differs and then rebuilds the string, but nothing is
 * applied until both product and locale have been set. The rebuilt string starts from the current
 * settings value with any earlier suffix for the same product name cut off, so repeated updates
 * replace the suffix rather than stack it.
 */
package com.ralverio.ssowebview;

import android.webkit.WebView;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserAgentHelper {
   public final WebView webView;
   private Locale locale = null;
   private UserAgentProduct product = null;

   public UserAgentHelper(WebView webView) {
      this.webView = webView;
   }

   // Drops any previous product suffix and appends "name/version/app-locale/device-locale".
   private static String buildUserAgent(WebView webView, UserAgentProduct product, Locale locale) {
      String userAgent = webView.getSettings().getUserAgentString();
      Locale deviceLocale = Locale.getDefault();
      // The name is inserted unquoted, so regex characters in it act as pattern syntax. Example:
      // agent "X Foo/1/en-US/de-DE", product Foo 2 and locale fr_FR on an en_GB device give "X
      // Foo/2/fr-FR/en-GB".
      Pattern productPattern = Pattern.compile(String.format(" %s/.*$", product.getName()));
      Matcher matcher = productPattern.matcher(userAgent);
      StringBuilder userAgentBuilder = new StringBuilder(matcher.replaceAll("")).append(" ").append(product.getName()).append("/").append(product.getVersion()).append("/").append(locale.getLanguage().toLowerCase()).append("-").append(locale.getCountry().toUpperCase()).append("/").append(deviceLocale.getLanguage().toLowerCase()).append("-").append(deviceLocale.getCountry().toUpperCase());
      return userAgentBuilder.toString();
   }

   private void applyUserAgent() {
      if (this.webView != null && this.product != null && this.locale != null) {
         String ua = buildUserAgent(this.webView, this.product, this.locale);
         this.webView.getSettings().setUserAgentString(ua);
      }

   }

   public void setLocale(String locale, String countryCode) {
      // Locale equality covers language and country, so setting the same pair again skips the
      // rebuild.
      Locale newLocale = new Locale(locale, countryCode);
      if (!newLocale.equals(this.locale)) {
         this.locale = newLocale;
         this.applyUserAgent();
      }

   }

   public void setProduct(String productName, String productVersion) {
      UserAgentProduct newProduct = new UserAgentProduct(productName, productVersion);
      if (!newProduct.equals(this.product)) {
         this.product = newProduct;
         this.applyUserAgent();
      }

   }

   private class UserAgentProduct {
      private final String name;
      private final String version;

      public UserAgentProduct(String name, String version) {
         this.name = name;
         this.version = version;
      }

      public String getName() {
         return this.name;
      }

      public String getVersion() {
         return this.version;
      }

      @Override
      public boolean equals(Object o) {
         if (!(o instanceof UserAgentProduct)) {
            return false;
         } else {
            UserAgentProduct product = (UserAgentProduct)o;
            // Equal name and version make setProduct skip the rebuild; a null name here throws
            // NullPointerException.
            return this.name.equals(product.getName()) && this.version.equals(product.getVersion());
         }
      }
   }
}
