package com.lorrilia.techanywhere;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorrilia.techanywhere";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.4.064.013";
  public static final int VERSION_CODE = 304;
}
