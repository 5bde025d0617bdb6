package com.ralverio.party;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.ralverio.party";
  public static final String BUILD_TYPE = "productionRelease";
  public static final boolean PKP_ENABLED = true;
  public static final boolean LOG_ENABLED = false;
  public static final boolean PRODUCTION_BUILD = true;
  public static final boolean IS_PROD_LINE = false;
}
