package com.gizwits;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bololo.app2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "defaultStore";
  public static final int VERSION_CODE = 21860000;
  public static final String VERSION_NAME = "2.1.86";
  // Fields from default config.
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
