package com.alvilia.psxandroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.alvilia.psxandroid";
  public static final String BUILD_TYPE = "productionRelease";
  public static final int VERSION_CODE = 26110200;
  public static final String VERSION_NAME = "26.11.2";
  public static final boolean COLLECT_NATIVE_PERF = false;
  public static final boolean IGNORE_SSL_ERRORS = false;
  public static final boolean IS_PROD_LINE = false;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = Boolean.parseBoolean("false");
  public static final boolean PKP_ENABLED = Boolean.parseBoolean("true");
  public static final boolean PRODUCTION_BUILD = Boolean.parseBoolean("true");
  public static final String GIT_SHA = (String) "1c04ff350fb";
  public static final boolean IS_HERMES_ENABLED = (Boolean) Boolean.parseBoolean("true");
}
