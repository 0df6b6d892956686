package com.fw.gps.chezaixian;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fw.gps.chezaixian";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "RELEASE";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.0.03280855";
}
