package com.fennovel.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fennovel.carmatrix";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "carmatrix";
  public static final int VERSION_CODE = 195;
  public static final String VERSION_NAME = "1.9.5";
  public static final boolean DEBUG_LOG = false;
}
